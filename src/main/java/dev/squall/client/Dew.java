package dev.squall.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.biome.Biome;

/**
 * <b>Dew</b> on the ground around the player: it settles over some nights, dries off
 * once the night is over, and is washed away while it rains.
 *
 * <h3>The clock and phase</h3>
 * One night in three is damp air, chosen by a deterministic hash of the night's index,
 * so the answer survives save and load without a stored flag. On such a night dew
 * starts to form 1500 ticks after dusk and is full at 7000. From 12000 ticks after dusk
 * the {@link #target target} falls to zero over 1800 ticks.
 *
 * <h3>Drying</h3>
 * While rain falls the dew is washed off, far faster than the clock dries it. Otherwise
 * the amount eases toward the target, except once the drying hours have begun, when a
 * falling target is followed at once.
 */
public final class Dew {

    /** Minecraft's day, in ticks. */
    private static final long DAY = 24_000L;
    /** Dusk, from which nights are counted. */
    private static final long DUSK = 12_000L;
    /** Ticks after dusk when dew starts forming. */
    private static final float SETTLE_FROM = 1_500F;
    /** Ticks after dusk when the dew is full. */
    private static final float SETTLE_TO = 7_000F;
    /** Ticks after dusk when drying starts. */
    private static final float DRY_FROM = 12_000F;
    /** Ticks to dry out completely once started. */
    private static final float DRY_TICKS = 1_800F;
    /** Max change in the amount per client tick while it is not raining. */
    private static final float EASE = 0.004F;

    /** Max drop in the amount per client tick <i>while it is raining</i>. */
    private static final float WASH = 0.05F;
    /** Above this a biome is too hot for dew to hold, whatever the hour. */
    private static final float HOTTEST = 0.95F;

    /**
     * Both are written only by tick and reset, and read through amount() and glitter().
     */
    private static float amount;
    private static float glitter;

    private Dew() {
    }

    /** How much of the visible world is dew-wet: 0.0 dry to 1.0 soaked. */
    public static float amount() {
        return amount;
    }

    /**
     * How much of the dew is <i>in sunlight</i>, for the morning sparkle: the amount,
     * scaled by how far the sun has risen.
     */
    public static float glitter() {
        return glitter;
    }

    /** Snaps everything back to dry. */
    public static void reset() {
        amount = 0F;
        glitter = 0F;
    }

    /**
     * Whether this night's air is damp enough to dew at all: one night in three,
     * fixed per night by hashing the night's index.
     */
    public static boolean dewyNight(final long time) {
        // Nights run from dusk to dusk, so the morning's drying belongs to the same night as the
        // settling before it. For example, time 0 gives night -1, time 12000 gives night 0, and
        // time 35999 is still night 0.
        final long night = Math.floorDiv(time - DUSK, DAY);
        long h = night * -7046029254386353131L;
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        h ^= h >>> 29;
        return Math.floorMod(h, 3L) == 0L;
    }

    /** Where the dew should stand right now, by the clock alone: over a damp night it
     *  settles to 1.0 from 1500 ticks after dusk and dries from 12000; over any other
     *  night it is zero. */
    public static float target(final long time) {
        if (!dewyNight(time)) {
            return 0F;
        }
        // Phase 0 is dusk. At phase 4250 the dew settles to (4250 - 1500) / 5500 = 0.5. At phase
        // 12900 it dries to 1 - 900 / 1800 = 0.5, and from 13800 it is zero until the next dusk.
        final float phase = Math.floorMod(time - DUSK, DAY);
        if (phase >= DRY_FROM) {
            return Math.max(0F, 1F - (phase - DRY_FROM) / DRY_TICKS);
        }
        return Math.max(0F, Math.min(1F, (phase - SETTLE_FROM) / (SETTLE_TO - SETTLE_FROM)));
    }

    /**
     * Advances the amount and the sparkle; resets both when there is no level or player.
     *
     * @param fresh the first tick of this level — snap rather than ease.
     */
    public static void tick(final Minecraft mc, final boolean fresh) {
        final ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) {
            reset();
            return;
        }
        final Biome biome = level.m_204166_(mc.f_91074_.m_20183_()).m_203334_();
        final boolean fits = biome.m_264473_() && biome.m_47554_() <= HOTTEST;
        // The drizzle checks the universal rain, not whether the sky touches this spot.
        final boolean rainy = StormState.rain >= 0.02F;
        // In rain the goal is zero, so a fresh tick in rain snaps the amount to dry.
        float goal = fits && !rainy ? target(Clock.time(level)) : 0F;
        if (fresh) {
            amount = goal;
        } else if (rainy) {
            // The rain washes the dew off, fast.
            amount = Math.max(0F, amount - WASH);
        } else if (goal < amount && Math.floorMod(Clock.time(level) - DUSK, DAY) >= DRY_FROM) {
            // In the drying hours a falling target is followed at once.
            amount = goal;
        } else {
            // At most EASE per tick, so easing from 0 to 1 takes 250 ticks.
            amount += Math.max(-EASE, Math.min(EASE, goal - amount));
        }
        // Glitter fades in as the sun rises.
        final float sun = Math.max(0F, Math.min(1F, StormState.sunHeight * 6F));
        // Full sparkle once sunHeight reaches 1/6. For example, amount 0.8 and sunHeight 0.05 give
        // 0.8 * 0.3 = 0.24.
        glitter = amount * sun;
    }
}
