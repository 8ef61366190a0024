package dev.squall.core;

/**
 * The storm's darkness, easing and cloud flashes.
 */
public final class Storm {

    /**
     * Cloud flashes are drawn per slot of the storm clock. StormSounds schedules at most one
     * thunder per slot of this length, so each slot holds at most one flash.
     */
    private static final double SLOT = 1.5;

    /** The shortest and longest a flash lasts. Even the shortest spans several 0.05 s ticks. */
    private static final double SHORTEST = 0.25;
    private static final double LONGEST = 0.5;

    /** The share of slots that flash at full thunder and frequency 100. */
    private static final float SHARE = 0.35F;

    private Storm() {
    }

    /** One cloud flash: where on the sky it lights, as a unit direction, and how bright. */
    public record Flash(float[] direction, float brightness) {
    }

    /** The darkness the sky eases toward: 0 when dry, 0.55 in full rain, 1 in full thunder. */
    public static float darkness(float rain, float thunder) {
        float dark = rain * (0.55F + 0.45F * Math.max(0F, thunder));
        return Math.max(0F, Math.min(1F, dark));
    }

    /** Moves current toward target by rate of the gap: 0.5 to 1 at 0.02 gives 0.51. */
    public static float ease(float current, float target, float rate) {
        return current + (target - current) * rate;
    }

    /**
     * The flash lit at storm time {@code time}, or null. Everything about it comes from the slot
     * the time falls in, so every caller at the same time sees the same flash: the sky draws
     * the one the thunder is scheduled from. Frequency is the percent setting; 0 gives none.
     */
    public static Flash flash(double time, float thunder, int frequency) {
        if (thunder <= 0F || frequency <= 0) return null;
        long slot = (long) Math.floor(time / SLOT);
        long seed = mix(slot);
        // At thunder 1 and frequency 100 a third of the slots flash, one every 4.3 s on average;
        // frequency 200 doubles that. Never every slot, so the sky gets dark gaps.
        float chance = Math.min(0.9F, SHARE * Math.min(1F, thunder) * frequency / 100F);
        if (unit(seed, 0) >= chance) return null;
        double length = SHORTEST + (LONGEST - SHORTEST) * unit(seed, 1);
        // The flash starts somewhere in the slot and ends inside it.
        double start = slot * SLOT + (SLOT - length) * unit(seed, 2);
        double u = (time - start) / length;
        if (u < 0 || u >= 1) return null;
        // Low in the clouds, from 10 to 45 degrees up, anywhere around.
        double around = unit(seed, 3) * Math.PI * 2;
        double up = Math.toRadians(10 + 35 * unit(seed, 4));
        float[] direction = {
            (float) (Math.cos(up) * Math.cos(around)),
            (float) Math.sin(up),
            (float) (Math.cos(up) * Math.sin(around))};
        // One to three flickers over a fading peak of 0.5..1. The flicker never goes below 0.6 of
        // the envelope, so a tick inside the flash always hears a bright enough one.
        int flickers = 1 + (int) (unit(seed, 5) * 3);
        float peak = 0.5F + 0.5F * unit(seed, 6);
        double flicker = 0.8 + 0.2 * Math.cos(u * Math.PI * 2 * flickers);
        float brightness = (float) (peak * (1 - 0.6 * u) * flicker);
        return new Flash(direction, brightness);
    }

    /** A well-mixed 64-bit value of a slot (the SplitMix64 finaliser). */
    private static long mix(long v) {
        v += 0x9E3779B97F4A7C15L;
        v = (v ^ (v >>> 30)) * 0xBF58476D1CE4E5B9L;
        v = (v ^ (v >>> 27)) * 0x94D049BB133111EBL;
        return v ^ (v >>> 31);
    }

    /** The i-th of several independent values 0..1 drawn from one seed. */
    private static float unit(long seed, int i) {
        return (mix(seed + i) >>> 40) / (float) (1L << 24);
    }
}
