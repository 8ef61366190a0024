// Stand-in for Minecraft 1.20.1's net.minecraft.util.Mth: only what Squall and its example call.
package net.minecraft.util;

/** Small maths helpers. */
public final class Mth {
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    /** A fixed, well-mixed seed for a position. */
    public static long m_14130_(int x, int y, int z) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h = (h ^ h >>> 30) * 0xBF58476D1CE4E5B9L;
        h = (h ^ h >>> 27) * 0x94D049BB133111EBL;
        return h ^ h >>> 31;
    }
}
