package dev.squall.core;

/**
 * Ground wetness, the puddle level, and where on the ground puddles lie.
 */
public final class Puddles {

    /** Seconds of full rain that soak dry ground. */
    private static final float SOAK_SECONDS = 20F;

    /** Seconds for soaked ground to dry without sun; full sun dries it four times as fast. */
    private static final float DRY_SECONDS = 240F;

    /** Seconds of full rain on soaked ground that fill the puddles from empty. */
    private static final float FILL_SECONDS = 120F;

    /** Seconds for full puddles to drain away without sun; full sun makes it three times as fast. */
    private static final float DRAIN_SECONDS = 300F;

    /** Rain below this only keeps the ground wet; it fills no puddles. */
    private static final float STEADY_RAIN = 0.3F;

    /** The threshold when there are no puddles: above the top of depth, so no spot passes it. */
    private static final float NONE = 1.05F;

    /** Lattice spacing of the two noise layers of depth, in blocks. */
    private static final float WIDE = 7F;
    private static final float FINE = 2.5F;

    private Puddles() {
    }

    /**
     * Ground wetness one tick of {@code dt} seconds on. It rises with the rain where rain falls
     * and dries otherwise, faster in sun (0..1).
     */
    public static float wetness(float wetness, float rain, boolean rainy, float dt, float sun) {
        float next = rainy && rain > 0F
                ? wetness + rain * dt / SOAK_SECONDS
                : wetness - (1F + 3F * sun) * dt / DRY_SECONDS;
        return clamp(next);
    }

    /**
     * The puddle level one tick on. Steady rain on soaked ground fills it, heavier rain and
     * thunder faster; otherwise it drains, and evaporates faster in sun.
     */
    public static float fill(float puddles, float wetness, float rain, float thunder, boolean rainy,
            float dt, float sun) {
        float next;
        if (rainy && rain > STEADY_RAIN && wetness > 0.6F) {
            // Full rain on soaked ground fills in FILL_SECONDS; rain 0.65 at half that speed.
            float heavy = (rain - STEADY_RAIN) / (1F - STEADY_RAIN);
            next = puddles + heavy * (1F + 0.5F * thunder) * wetness * dt / FILL_SECONDS;
        } else {
            next = puddles - (1F + 2F * sun) * dt / DRAIN_SECONDS;
        }
        return clamp(next);
    }

    /**
     * How deep the ground dips at world x, z, 0..1: two layers of smooth value noise, the same
     * on every call. Puddles lie where it passes the threshold.
     */
    public static float depth(float x, float z) {
        return 0.65F * noise(x / WIDE, z / WIDE, 0) + 0.35F * noise(x / FINE, z / FINE, 1);
    }

    /**
     * The depth a spot must pass to hold a puddle. Setting is the puddles percent: 0 gives none,
     * 200 twice the area of 100. With no puddles the threshold stays above every depth.
     */
    public static float threshold(float puddles, int setting) {
        float amount = Math.min(1.5F, Math.max(0F, puddles) * setting / 100F);
        // Amount 0.45 (a heavy shower at 100) gives 0.83, where only the deepest dips hold water;
        // full puddles at 100 give 0.55, about a third of the ground; at 150 and up, 0.3, most of it.
        return setting <= 0 || amount <= 0F ? NONE : NONE - 0.5F * amount;
    }

    /**
     * The thresholds for hollows, where water gathers first: {rim, middle, foot}, each lower than
     * the one before and all at or under {@link #threshold}. With no puddles all stay above every
     * depth.
     */
    public static float[] hollowThresholds(float puddles, int setting) {
        float plain = threshold(puddles, setting);
        // Hollows fill ahead of the flat ground: at amount 0.4 and more they are a full 0.1, 0.2
        // and 0.35 under the plain threshold.
        float ahead = Math.min(1F, Math.max(0F, puddles) * setting / 40F);
        if (setting <= 0) ahead = 0F;
        return new float[] {plain - 0.1F * ahead, plain - 0.2F * ahead, plain - 0.35F * ahead};
    }

    /** Smooth value noise 0..1 on a unit lattice, one pattern per layer. */
    private static float noise(float x, float z, int layer) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        float fx = smooth(x - x0);
        float fz = smooth(z - z0);
        float a = lattice(x0, z0, layer);
        float b = lattice(x0 + 1, z0, layer);
        float c = lattice(x0, z0 + 1, layer);
        float d = lattice(x0 + 1, z0 + 1, layer);
        return (a + (b - a) * fx) + ((c + (d - c) * fx) - (a + (b - a) * fx)) * fz;
    }

    private static float smooth(float t) {
        return t * t * (3F - 2F * t);
    }

    /**
     * A value 0..1 per lattice point. Wrapping 32-bit integer arithmetic only, so a shader with
     * unsigned integers can repeat it exactly.
     */
    private static float lattice(int x, int z, int layer) {
        int h = x * 374761393 + z * 668265263 + layer * 1013904223;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return (h & 0xFFFFFF) / (float) 0xFFFFFF;
    }

    private static float clamp(float v) {
        return Math.max(0F, Math.min(1F, v));
    }
}
