/*
 * Checks the pure storm functions in Storm, Puddles and Snow by stepping them over simulated time
 * at a 0.05-second client tick. The tests assert bounds and limits, and compare results across
 * settings.
 */
package dev.squall.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules of the storm model: easing, cloud flashes, puddles, snow and frost. */
class StormRulesTest {

    private static final float TICK = 0.05F;

    @Test
    void easeMovesByTheRateOfTheGap() {
        // ease moves by the rate times the gap: 0.5 + (1 - 0.5) * 0.02 = 0.51, and 1 + (0 - 1) *
        // 0.12 = 0.88.
        assertEquals(0.51F, Storm.ease(0.5F, 1F, 0.02F), 1e-6F);
        assertEquals(0.88F, Storm.ease(1F, 0F, 0.12F), 1e-6F);
    }

    @Test
    void flashesFollowTheClockOnePerSlot() {
        Map<Long, float[]> seen = new HashMap<>();
        Map<Long, Integer> runs = new HashMap<>();
        long litSlot = Long.MIN_VALUE;
        int lit = 0, often = 0;
        // 6000 ticks of 0.05 seconds cover 300 seconds, which the 1.5-second slots split into 200
        // slots of 30 ticks each.
        for (int tick = 0; tick < 6000; tick++) {
            double time = tick * 0.05;
            long slot = (long) Math.floor(time / 1.5);
            Storm.Flash flash = Storm.flash(time, 1F, 100);
            if (Storm.flash(time, 1F, 200) != null) often++;
            if (flash == null) {
                // Resetting on a dark tick makes a slot that goes dark and then lights again count
                // a second run, which the check on runs rejects.
                litSlot = Long.MIN_VALUE;
                continue;
            }
            // A second call at the same time must give the same flash, so flash depends only on
            // its arguments.
            Storm.Flash again = Storm.flash(time, 1F, 100);
            assertArrayEquals(flash.direction(), again.direction());
            assertEquals(flash.brightness(), again.brightness());
            lit++;
            float[] d = flash.direction();
            assertEquals(1F, d[0] * d[0] + d[1] * d[1] + d[2] * d[2], 1e-4F);
            assertTrue(d[1] > 0F && flash.brightness() > 0F && flash.brightness() <= 1F);
            // Within a slot every tick sees the same flash, in one unbroken run.
            float[] first = seen.putIfAbsent(slot, d);
            if (first != null) assertArrayEquals(first, d);
            if (litSlot != slot) runs.merge(slot, 1, Integer::sum);
            litSlot = slot;
        }
        assertTrue(seen.size() > 10, "a thunderstorm flashes every few seconds");
        runs.values().forEach(n -> assertEquals(1, n));
        assertTrue(often > lit, "frequency 200 flashes more often");
    }

    @Test
    void noFlashAtFrequencyZeroOrWithoutThunder() {
        for (int tick = 0; tick < 6000; tick++) {
            double time = tick * 0.05;
            assertNull(Storm.flash(time, 1F, 0));
            assertNull(Storm.flash(time, 0F, 200));
        }
    }

    @Test
    void noPuddleAnywhereAtSettingZeroOrWithoutWater() {
        float deepest = 0F;
        for (int i = 0; i < 40000; i++) {
            // The samples form a 200 by 200 grid: x from -30 in steps of 0.37 and z from -30 in
            // steps of 0.41, about 74 by 82 blocks.
            float depth = Puddles.depth((i % 200) * 0.37F - 30F, (i / 200) * 0.41F - 30F);
            assertTrue(depth >= 0F && depth <= 1F);
            deepest = Math.max(deepest, depth);
        }
        // Setting 0 with full puddles, and no water at setting 100: above the top of depth.
        for (int setting : new int[] {0, 100}) {
            float puddles = setting == 0 ? 1F : 0F;
            // Depth never passes 1, so a threshold above 1 means no point holds water.
            assertTrue(Puddles.threshold(puddles, setting) > 1F);
            for (float hollow : Puddles.hollowThresholds(puddles, setting)) assertTrue(hollow > 1F);
        }
        assertTrue(Puddles.threshold(1F, 100) < deepest, "full puddles fill the deeper dips");
    }

    @Test
    void snowBuildsInColdPrecipitationAndMeltsInTheWarm() {
        float snow = 0F;
        for (int i = 0; i < 1200; i++) snow = Snow.cover(snow, 1F, true, TICK, 0F);
        assertTrue(snow > 0.5F);
        float kept = snow;
        // Only the boolean differs between these two runs, so the gap in the remaining cover comes
        // from it alone.
        for (int i = 0; i < 200; i++) kept = Snow.cover(kept, 0F, true, TICK, 1F);
        for (int i = 0; i < 200; i++) snow = Snow.cover(snow, 0F, false, TICK, 1F);
        assertTrue(snow < kept, "the warm melts faster than the cold");
        // 300 seconds with the second argument at 1 but the flag false must bring cover exactly to
        // 0, so the result is held at zero.
        for (int i = 0; i < 6000; i++) snow = Snow.cover(snow, 1F, false, TICK, 0F);
        assertEquals(0F, snow);
    }

    @Test
    void frostFormsOnColdNightsAndWhileSnowingAndFades() {
        float night = 0F, snowing = 0F, warm = 0F;
        for (int i = 0; i < 2400; i++) {
            night = Snow.frost(night, true, false, 1F, TICK);
            snowing = Snow.frost(snowing, true, true, 0F, TICK);
            warm = Snow.frost(warm, false, false, 1F, TICK);
        }
        assertEquals(1F, night);
        assertEquals(1F, snowing);
        assertEquals(0F, warm);
        // With the fourth argument at 0, frost that had reached exactly 1 is gone within 60
        // seconds.
        for (int i = 0; i < 1200; i++) night = Snow.frost(night, true, false, 0F, TICK);
        assertEquals(0F, night);
    }
}
