package dev.squall.client;

/**
 * The shared storm state. SquallRuntime.tick writes the weather values each
 * client tick and SkyPainter the clock and the sun each frame; everything
 * else only reads them.
 */
public final class StormState
{
    /** Rain and thunder level of the level, 0..1. */
    public static float rain;
    public static float thunder;

    /** How dark the storm makes the sky, 0..1, eased toward Storm.darkness. */
    public static float darkness;

    /** How wet the ground is, 0..1. */
    public static float wetness;

    /** How much water stands in puddles, 0..1. */
    public static float puddles;

    /** Snow cover and frost, 0..1. */
    public static float snow;
    public static float frost;

    /** Whether it snows where the player stands. */
    public static boolean snowing;

    /**
     * The sun's direction in world space and its height (the direction's y).
     * Straight up until the first sky frame, so readers never see null.
     */
    public static float[] sun = {0F, 1F, 0F};
    public static float sunHeight = 1F;

    /** The storm clock in seconds: game time on a level change, then wall time. */
    public static double time;

    private StormState()
    {
    }
}
