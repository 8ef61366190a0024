package dev.squall.core;

import java.util.Arrays;

/**
 * A square grid of columns around the player: the rained-on surface of each,
 * the floor under its roof if it has one, and the blocks water cannot pass.
 * Once filled and solved it tells how much rain reaches each surface and
 * where water gathers and runs.
 *
 * <p>Grid corner (x, z) is the corner shared by columns x-1..x and z-1..z, so
 * column (gx, gz) has corners gx..gx+1 and gz..gz+1.
 */
public final class Shelter {

    /** Surfaces within this of a height count as the surface at that height. */
    private static final float SAME = 0.3F;

    /** Covered floors within this of a rained-on level take its spilled rain. */
    private static final float SPILL_LEVEL = 0.6F;

    /** The highest step water runs down from one column to the next; more is an edge. */
    private static final float STEP = 1.05F;

    /** Columns from the nearest open surface at which spill has fallen to 0. */
    private static final int SPILL_REACH = 4;

    /** Marks a column without a blocker. */
    private static final int NO_BLOCKER = Integer.MIN_VALUE;

    private final int size;
    private final float[] open;
    private final float[] covered;
    private final int[] blocker;
    private final float[] spill;

    public Shelter(int size) {
        this.size = size;
        open = new float[size * size];
        covered = new float[size * size];
        blocker = new int[size * size];
        spill = new float[size * size];
        Arrays.fill(open, Float.NaN);
        Arrays.fill(covered, Float.NaN);
        Arrays.fill(blocker, NO_BLOCKER);
    }

    public int size() {
        return size;
    }

    /** The column's rained-on surface level, NaN when none. */
    public void setOpen(int gx, int gz, float h) {
        open[gx + gz * size] = h;
    }

    public float open(int gx, int gz) {
        return open[gx + gz * size];
    }

    /** A floor under a roof, NaN when none. Setting it again replaces it. */
    public void setCovered(int gx, int gz, float h) {
        covered[gx + gz * size] = h;
    }

    public float covered(int gx, int gz) {
        return covered[gx + gz * size];
    }

    /** A block without a flat top stands on ground at block y: water does not pass it there. */
    public void setBlocker(int gx, int gz, int y) {
        blocker[gx + gz * size] = y;
    }

    /**
     * Works out how much rain reaches each covered floor. Rain spills in under a roof from the
     * open surfaces at about the same level and fades over SPILL_REACH columns: a floor beside
     * open ground gets 0.75, the next 0.5, then 0.25, then none. It spreads only through
     * covered floors, each within SPILL_LEVEL of the last, and never through a blocker.
     */
    public void solve() {
        int n = size * size;
        // Steps from the nearest open surface to each covered floor.
        int[] steps = new int[n];
        Arrays.fill(steps, Integer.MAX_VALUE);
        // Entries are a column times two plus the layer: 0 for an open surface, 1 for a floor.
        int[] queue = new int[n * 2];
        int head = 0, tail = 0;
        for (int i = 0; i < n; i++) {
            if (!Float.isNaN(open[i]) && !blocked(i, open[i])) queue[tail++] = i * 2;
        }
        while (head < tail) {
            int entry = queue[head++];
            int i = entry >> 1;
            boolean floor = (entry & 1) == 1;
            int d = floor ? steps[i] : 0;
            if (d + 1 >= SPILL_REACH) continue;
            float level = floor ? covered[i] : open[i];
            int gx = i % size, gz = i / size;
            for (int side = 0; side < 4; side++) {
                int nx = gx + (side == 0 ? 1 : side == 1 ? -1 : 0);
                int nz = gz + (side == 2 ? 1 : side == 3 ? -1 : 0);
                if (nx < 0 || nz < 0 || nx >= size || nz >= size) continue;
                int j = nx + nz * size;
                float c = covered[j];
                if (Float.isNaN(c) || Math.abs(c - level) > SPILL_LEVEL || blocked(j, c)
                        || steps[j] <= d + 1) continue;
                steps[j] = d + 1;
                queue[tail++] = j * 2 + 1;
            }
        }
        for (int i = 0; i < n; i++) {
            spill[i] = steps[i] == Integer.MAX_VALUE ? 0F : 1F - (float) steps[i] / SPILL_REACH;
        }
    }

    /** How much rain reaches the column's covered floor, 0..1; 0 before solve. */
    public float spill(int gx, int gz) {
        return spill[gx + gz * size];
    }

    /**
     * The rain exposure of corner (x, z) for the surface at about h: the most that reaches any of
     * the columns sharing the corner at that height. An open surface gives 1, so all four corners
     * of an open cell are 1, and a covered floor beside it is 1 along the shared edge.
     */
    public float corner(int x, int z, float h) {
        float most = 0F;
        for (int gz = z - 1; gz <= z; gz++) for (int gx = x - 1; gx <= x; gx++) {
            int i = index(gx, gz);
            if (i < 0 || blocked(i, h)) continue;
            int layer = layerAt(i, h);
            if (layer >= 0) most = Math.max(most, wet(i, layer));
        }
        return most;
    }

    /**
     * How much water gathers at corner (x, z) at height h: 0.5 on level ground, toward 1 where
     * the surfaces around it stand higher, toward 0 where they stand lower. Around means the 4 by
     * 4 columns centred on the corner, each by its surface nearest h, counted at most a block up
     * or down: in a pit a block deep the corner gives 1, beside a step up 0.75 or more.
     */
    public float pooling(int x, int z, float h) {
        float sum = 0F;
        int count = 0;
        for (int gz = z - 2; gz <= z + 1; gz++) for (int gx = x - 2; gx <= x + 1; gx++) {
            int i = index(gx, gz);
            if (i < 0 || blocked(i, h)) continue;
            float level = nearest(i, h);
            if (Float.isNaN(level)) continue;
            sum += Math.max(-1F, Math.min(1F, level - h));
            count++;
        }
        return count == 0 ? 0.5F : Math.max(0F, Math.min(1F, 0.5F + sum / count));
    }

    /**
     * How water moves at corner (x, z) at height h, read over the columns sharing the corner:
     * 0.5 where it stands; toward 1 where a higher wet surface runs onto it down a step, or drips
     * off a higher open edge (a roof, a wall top) onto open ground; toward 0 where it runs off
     * down a step or an edge. Each such column moves it by 0.25.
     */
    public float flow(int x, int z, float h) {
        // The surfaces at this height that share the corner: the wettest, and whether any is open.
        float wet = -1F;
        boolean openHere = false;
        for (int gz = z - 1; gz <= z; gz++) for (int gx = x - 1; gx <= x; gx++) {
            int i = index(gx, gz);
            if (i < 0 || blocked(i, h)) continue;
            int layer = layerAt(i, h);
            if (layer < 0) continue;
            wet = Math.max(wet, wet(i, layer));
            openHere |= layer == 0;
        }
        if (wet < 0F) return 0.5F;
        float in = 0F, out = 0F;
        for (int gz = z - 1; gz <= z; gz++) for (int gx = x - 1; gx <= x; gx++) {
            int i = index(gx, gz);
            if (i < 0) continue;
            float level = nearest(i, h);
            if (Float.isNaN(level) || blocked(i, h) || blocked(i, level)) continue;
            float d = level - h;
            if (d > SAME && d <= STEP) {
                // A step up: its water runs down onto the corner, as much as reaches it.
                in += wet(i, level == open[i] ? 0 : 1);
            } else if (openHere && open[i] > h + SAME) {
                // A higher open surface drips off its edge onto the open ground here.
                in += 1F;
            } else if (d < -SAME) {
                out += wet;
            }
        }
        return Math.max(0F, Math.min(1F, 0.5F + 0.25F * (in - out)));
    }

    /** The column's index, or -1 outside the grid. */
    private int index(int gx, int gz) {
        return gx < 0 || gz < 0 || gx >= size || gz >= size ? -1 : gx + gz * size;
    }

    /** Whether a blocker in the column stands in the way of water at this level. */
    private boolean blocked(int i, float level) {
        int y = blocker[i];
        return y != NO_BLOCKER && level > y - SPILL_LEVEL && level < y + STEP;
    }

    /** 0 when the open surface is at about h, else 1 when the floor is, else -1. */
    private int layerAt(int i, float h) {
        if (!Float.isNaN(open[i]) && Math.abs(open[i] - h) <= SAME) return 0;
        if (!Float.isNaN(covered[i]) && Math.abs(covered[i] - h) <= SAME) return 1;
        return -1;
    }

    /** The column's surface nearest h, NaN when it has none. */
    private float nearest(int i, float h) {
        float o = open[i], c = covered[i];
        if (Float.isNaN(o)) return c;
        if (Float.isNaN(c)) return o;
        return Math.abs(o - h) <= Math.abs(c - h) ? o : c;
    }

    /** The rain that reaches a layer: all of it in the open, the spill under a roof. */
    private float wet(int i, int layer) {
        return layer == 0 ? 1F : spill[i];
    }
}
