package dev.squall.client;

import net.minecraft.world.level.Level;

/**
 * The one place the mod reads the time of day from, so everything that depends on it
 * agrees.
 */
public final class Clock {

    private Clock() {
    }

    /** The world's time in ticks, read from the given level. */
    public static long time(final Level level) {
        // Dew reads both the night index and the phase within the night through here, so the two
        // always agree.
        return level.m_46468_();
    }
}
