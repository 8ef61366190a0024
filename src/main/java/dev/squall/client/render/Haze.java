package dev.squall.client.render;

import dev.squall.client.SquallClient;
import dev.squall.client.StormState;
import dev.squall.config.SquallConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rain haze over the scene, the glow of lights through it and the dark edges of the screen.
 * GlWetPass draws it with the {@code haze} program; this class says how much of each to draw.
 */
public final class Haze {

    private static final Logger LOGGER = LoggerFactory.getLogger("squall");

    private static boolean broken;
    private static int draws;

    private Haze() { }

    public static boolean active() {
        if (broken || !SkyPainter.active() || !SquallClient.config().rainHaze()) return false;
        return StormState.rain > 0.01F || StormState.darkness > 0.01F;
    }

    private static float strength() {
        return SquallClient.config().strength() / 100F;
    }

    /**
     * How fast haze builds up with distance, per block: the shader covers 1 - exp(-density *
     * distance) of the way to {@link #most}. Full rain gives 0.016, so half the haze is reached
     * about 43 blocks away.
     */
    public static float density() {
        return (0.016F * StormState.rain + 0.006F * StormState.darkness) * strength();
    }

    /** The most the haze may cover of what lies behind it, however far. */
    public static float most() {
        return Math.min(0.9F, (0.6F * StormState.rain + 0.25F * StormState.darkness) * strength());
    }

    /** How much of {@link #most} lies over the sky at the horizon (less toward the zenith). */
    public static float sky() {
        return 0.35F + 0.4F * StormState.rain;
    }

    /** How strongly the blurred bright parts of the scene shine through the haze. */
    public static float glow() {
        SquallConfig config = SquallClient.config();
        if (!config.lightGlow()) return 0F;
        return Math.min(1F, (0.25F + 0.75F * StormState.darkness) * strength());
    }

    /** The thunder flash lighting the haze this frame. */
    public static float flash() {
        return SkyPainter.flashBrightness();
    }

    /** How dark the screen's edges get. */
    public static float vignette() {
        SquallConfig config = SquallClient.config();
        if (!config.darkEdges()) return 0F;
        return Math.min(0.6F, 0.5F * StormState.darkness * strength());
    }

    /**
     * The storm's horizon colour: blue-grey by day, toward black at night, paler in snow and
     * darker the darker the storm. A new array every call, since callers change it.
     */
    public static float[] tint() {
        // The same daylight curve as WetGround.sky's clear sky: 0.12 at sunset, full from a sun
        // height of 0.4.
        float day = Math.max(0.05F, Math.min(1F, 0.12F + StormState.sunHeight * 2.2F));
        float dim = day * (1F - 0.45F * StormState.darkness);
        float snow = StormState.snow;
        return new float[] {
                (0.52F + 0.22F * snow) * dim,
                (0.56F + 0.20F * snow) * dim,
                (0.62F + 0.16F * snow) * dim };
    }

    public static void drawn() { draws++; }
    public static int draws() { return draws; }
    public static boolean broken() { return broken; }

    /** Turns haze off once and logs why. */
    public static void fail(String why, Throwable cause) {
        // Only the first failure is logged; nothing clears broken, so haze stays off.
        if (!broken) {
            broken = true;
            LOGGER.error("Squall turned off the rain haze: {}", why, cause);
        }
    }
}
