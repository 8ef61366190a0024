package dev.squall.core;

/**
 * Snow cover on the ground and frost on glass and plants.
 */
public final class Snow {

    /** Seconds of full snowfall that cover bare ground. */
    private static final float COVER_SECONDS = 90F;

    /** Seconds for full cover to melt in the warm without sun; full sun makes it four times as fast. */
    private static final float MELT_SECONDS = 120F;

    /** In the cold, snow that no longer falls only wastes away at this share of the melt. */
    private static final float COLD_MELT = 0.1F;

    /** Seconds for frost to form fully on a cold night, and to fade from full. */
    private static final float FROST_SECONDS = 60F;
    private static final float THAW_SECONDS = 30F;

    /** Less precipitation than this is not snowfall (SquallRuntime counts it as snowing above). */
    private static final float SNOWFALL = 0.2F;

    private Snow() {
    }

    /**
     * Snow cover one tick of {@code dt} seconds on: it builds while snow falls in the cold, with
     * the precipitation, and melts otherwise, faster in sun (0..1) and slowly in the cold.
     */
    public static float cover(float snow, float rain, boolean cold, float dt, float sun) {
        float next;
        if (cold && rain > SNOWFALL) {
            next = snow + rain * dt / COVER_SECONDS;
        } else {
            float melt = (1F + 3F * sun) * dt / MELT_SECONDS;
            next = snow - (cold ? melt * COLD_MELT : melt);
        }
        return Math.max(0F, Math.min(1F, next));
    }

    /**
     * Frost one tick on. In the cold it grows toward how deep the night is (0..1), and to full
     * while it snows; it fades toward that when the night lifts, and away when it is not cold.
     */
    public static float frost(float frost, boolean cold, boolean snowing, float night, float dt) {
        float target = cold ? Math.max(Math.max(0F, Math.min(1F, night)), snowing ? 1F : 0F) : 0F;
        if (frost < target) {
            return Math.min(target, frost + dt / FROST_SECONDS);
        }
        return Math.max(target, frost - dt / THAW_SECONDS);
    }
}
