package dev.squall.core;

/**
 * What each quality setting spends: how far the wet mesh reaches and how hard
 * the shaders work. Higher quality reaches further and marches more.
 */
public enum Quality {

    LOW(24, 12, 3, 32, 1.0F, 2.5F),
    MEDIUM(32, 20, 4, 64, 1.5F, 4.0F),
    HIGH(48, 32, 6, 96, 2.0F, 6.0F);

    /** The wet mesh radius in blocks; walls, leaves and grass stop 2 short of it. */
    public final int radius;

    /** Reflection march steps on screen, and refinement steps after a hit. Refine stays under 8. */
    public final int steps;
    public final int refine;

    /** March steps through the off-screen reflection map. */
    public final int mapSteps;

    /** The glow pass's near and far tap spreads, in pixels of its quarter-size target. */
    public final float glowTight;
    public final float glowWide;

    Quality(int radius, int steps, int refine, int mapSteps, float glowTight, float glowWide) {
        this.radius = radius;
        this.steps = steps;
        this.refine = refine;
        this.mapSteps = mapSteps;
        this.glowTight = glowTight;
        this.glowWide = glowWide;
    }

    /** The quality for setting 0, 1 or 2; any other value counts as high, as the screen shows it. */
    public static Quality of(int setting) {
        return setting == 0 ? LOW : setting == 1 ? MEDIUM : HIGH;
    }
}
