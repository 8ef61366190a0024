package dev.squall.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules of rain exposure, spill, pooling and flow, and the quality levels. */
class ShelterTest {

    private static final int SIZE = 8;

    /**
     * A porch: open ground at 64 for x 0..1, a floor at 64 under a roof at 68 beyond, every row
     * alike; a blocker at x = {@code wall} when it is not negative.
     */
    private static Shelter porch(int wall) {
        Shelter s = new Shelter(SIZE);
        for (int gz = 0; gz < SIZE; gz++) for (int gx = 0; gx < SIZE; gx++) {
            if (gx < 2) {
                s.setOpen(gx, gz, 64F);
            } else {
                s.setOpen(gx, gz, 68F);
                s.setCovered(gx, gz, 64F);
            }
            if (gx == wall) s.setBlocker(gx, gz, 64);
        }
        s.solve();
        return s;
    }

    /** Open ground at 64 with the columns x < 2 one block higher; a blocker at x = 1 when blocked. */
    private static Shelter step(boolean blocked) {
        Shelter s = new Shelter(SIZE);
        for (int gz = 0; gz < SIZE; gz++) for (int gx = 0; gx < SIZE; gx++) {
            s.setOpen(gx, gz, gx < 2 ? 65F : 64F);
            if (blocked && gx == 1) s.setBlocker(gx, gz, 64);
        }
        s.solve();
        return s;
    }

    @Test
    void openSurfaceCornersAreOne() {
        Shelter s = porch(-1);
        // Column 1 is open beside the roofed floor of column 2.
        for (int[] c : new int[][] {{1, 3}, {2, 3}, {2, 4}, {1, 4}}) {
            assertEquals(1F, s.corner(c[0], c[1], 64F));
        }
        assertTrue(s.corner(4, 3, 64F) < 1F, "the floor one column in is not");
    }

    @Test
    void spillFadesUnderARoof() {
        Shelter s = porch(-1);
        float edge = s.spill(2, 3), next = s.spill(3, 3), third = s.spill(4, 3);
        assertTrue(edge > next && next > third && third > 0F, edge + " " + next + " " + third);
        assertEquals(0F, s.spill(6, 3));
        assertTrue(s.corner(7, 3, 64F) < s.corner(4, 3, 64F));
        // A floor a block and a half below the open ground takes none.
        Shelter low = new Shelter(SIZE);
        low.setOpen(0, 0, 64F);
        low.setCovered(1, 0, 62.5F);
        low.solve();
        assertEquals(0F, low.spill(1, 0));
    }

    @Test
    void lowerCornerPools() {
        Shelter s = new Shelter(SIZE);
        for (int gz = 0; gz < SIZE; gz++) for (int gx = 0; gx < SIZE; gx++) {
            s.setOpen(gx, gz, gx == 3 && gz == 3 ? 63F : 64F);
        }
        s.solve();
        assertTrue(s.pooling(4, 4, 63F) > 0.9F, "the pit's corner");
        assertTrue(s.pooling(5, 5, 64F) < 0.5F, "the rim above it");
        assertEquals(0.5F, s.pooling(7, 7, 64F), "level ground");
    }

    @Test
    void blockerStopsSpillAndFlow() {
        assertTrue(porch(-1).spill(4, 3) > 0F);
        Shelter walled = porch(3);
        assertEquals(0F, walled.spill(3, 3));
        assertEquals(0F, walled.spill(4, 3));
        // Water runs down the step onto the corner at its foot, unless a blocker stands there.
        assertEquals(1F, step(false).flow(2, 3, 64F));
        assertEquals(0F, step(false).flow(2, 3, 65F), "and runs off its top");
        assertEquals(0.5F, step(true).flow(2, 3, 64F));
    }

    @Test
    void qualityOutOfRangeIsHigh() {
        assertEquals(Quality.HIGH, Quality.of(3));
        assertEquals(Quality.HIGH, Quality.of(-1));
        for (Quality q : Quality.values()) assertTrue(q.refine < 8, "refine shares a float with mapSteps");
    }
}
