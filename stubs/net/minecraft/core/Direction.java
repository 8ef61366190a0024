// Stand-in for Minecraft 1.20.1's net.minecraft.core.Direction: only what Squall and its example call.
package net.minecraft.core;

/** The six block faces, in data-value order 0..5. */
public enum Direction {
    DOWN(0, -1, 0, Axis.Y),
    UP(0, 1, 0, Axis.Y),
    NORTH(0, 0, -1, Axis.Z),
    SOUTH(0, 0, 1, Axis.Z),
    WEST(-1, 0, 0, Axis.X),
    EAST(1, 0, 0, Axis.X);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final Axis axis;

    Direction(int stepX, int stepY, int stepZ, Axis axis) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
    }

    /** The direction with this data value (taken modulo 6). */
    public static Direction m_122376_(int value) {
        return values()[Math.floorMod(value, 6)];
    }

    public int m_122411_() {
        return ordinal();
    }

    public int m_122429_() {
        return stepX;
    }

    public int m_122430_() {
        return stepY;
    }

    public int m_122431_() {
        return stepZ;
    }

    public Axis m_122434_() {
        return axis;
    }

    public Direction m_122424_() {
        // Opposites sit in pairs: DOWN/UP, NORTH/SOUTH, WEST/EAST.
        return values()[ordinal() ^ 1];
    }

    public enum Axis {
        X, Y, Z
    }
}
