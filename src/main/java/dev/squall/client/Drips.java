package dev.squall.client;

import dev.squall.client.render.SkyPainter;
import dev.squall.config.SquallConfig;
import dev.squall.core.Puddles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Single droplets falling off what stands around the player while the ground is wet.
 *
 * <h3>What a point is</h3>
 * A point is a short-lived thing found near the player: either a drip hanging under
 * the rim of an overhang with open air beneath it, or a run down a wall to the ground
 * at its foot. Each point remembers where it lands, and its timing is rolled when it
 * spawns; where it is in its cycle follows from the storm clock after that.
 *
 * <h3>How many they make</h3>
 * A few columns around the player are probed each tick, up to {@link #MOST_POINTS}
 * points at once. Points that grow old, drift out of range or lose the block they hang
 * from are dropped and found anew.
 */
public final class Drips {

    /** Horizontal reach from the player, in blocks, when looking for new points. */
    private static final int REACH = 12;
    /** Candidates probed per tick. */
    private static final int TRIES = 12;
    /** How far down through solid blocks to look for the underside of an overhang. */
    private static final int THICKEST = 4;
    /** The most points alive at once. */
    private static final int MOST_POINTS = 96;
    /** How many points may run down walls at once. */
    private static final int MOST_RUNS = 20;
    /** The longest fall accepted, in blocks. */
    private static final int DEEPEST_FALL = 24;
    /** How long a point lives before it is dropped and found anew. */
    private static final double POINT_LIFE = 30.0;
    /** Gravity for the fall, in blocks per second squared. */
    public static final double GRAVITY = 9.8;
    /** Faces a point may hang on or run down. */
    private static final Direction[] SIDES = {
        Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH,
    };
    /** Private random source for spawning points. */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /**
     * One droplet hanging under an overhang or, for a run, running down a wall. Its
     * schedule ({@code period}, {@code phase}, {@code pour}) is rolled at spawn; where
     * it is in its cycle follows from the time.
     */
    public static final class Point {

        /** Where the drop hangs. */
        public final float x;
        public final float y;
        public final float z;
        /** Where it lands: the water's surface, or the top of the block it falls onto. */
        public final float floor;
        /** Whether it lands in water. */
        public final boolean water;
        /** Whether what it lands on is hard. */
        public final boolean hard;
        /** Brightness and warm tint of the light at the point. */
        public final float light;
        public final float warm;
        /** Runs down a wall instead of dripping from an overhang. */
        public final boolean runs;
        /** May pour as a stream in heavy rain ({@link #pouring()}). */
        public final boolean pour;
        /** When it spawned and how long each drop cycle takes. */
        final double born;
        final double period;
        /** This point's own 0..1 offset in its cycle, so nearby points do not drip in step. */
        public final double phase;
        /**
         * Starts below any drop index seen at ordinary times, so the first drop never matches it.
         */
        public long heard = Long.MIN_VALUE;
        public double nextHeard;
        /** The block this point hangs from or runs down, packed, so {@link #stillThere}
         *  can recheck it in place instead of rescanning. */
        long source;

        /**
         * The source field is left at 0 here; scan and scanRun set it straight after add, and
         * stillThere depends on it.
         */
        Point(final float x, final float y, final float z, final float floor,
                final boolean water, final boolean hard, final float light, final float warm,
                final boolean runs, final boolean pour,
                final double born, final double period, final double phase) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.floor = floor;
            this.water = water;
            this.hard = hard;
            this.light = light;
            this.warm = warm;
            this.runs = runs;
            this.pour = pour;
            this.born = born;
            this.period = period;
            this.phase = phase;
        }

        /** Whether this point pours as a stream: a pouring point, in heavy rain, with
         *  room to fall. */
        public boolean pouring() {
            return pour && StormState.rain > 0.45F && y - floor > 0.3F;
        }

        /** How long this point's cycle lasts, from one drop to the next. */
        public double period() {
            return period;
        }

        /** Time since this point's last drop, cycling every {@link #period()}. */
        public double since(final double time) {
            final double p = period();
            // The second modulo keeps the result in [0, p) when time plus the offset is negative.
            // For example, p = 2, phase 0.25, time -1 gives (-0.5 % 2 + 2) % 2 = 1.5.
            return ((time + phase * p) % p + p) % p;
        }

        /** Which drop of this point is current, as a whole number of elapsed periods. */
        public long drop(final double time) {
            final double p = period();
            // Floored like since, so the index steps up exactly when since wraps back to 0.
            return (long) Math.floor((time + phase * p) / p);
        }

        /** How long a drop hangs before it falls: 45% of its period, at most 0.9. */
        public double hang() {
            // A period of 1.0 hangs for 0.45; any period from 2.0 upward hangs for 0.9.
            return Math.min(0.9, period() * 0.45);
        }

        /** How long the fall to the floor takes under {@link #GRAVITY}. */
        public double fall() {
            // From sqrt(2h / g). A 2-block fall takes sqrt(4 / 9.8), about 0.64. The height is
            // held at no less than 0.05, so a run landing 0.03 below its drop still takes about
            // 0.1.
            return Math.sqrt(2.0 * Math.max(0.05, y - floor) / GRAVITY);
        }
    }

    /**
     * One list for the client: changed only in tick and handed out live by points().
     */
    private static final List<Point> POINTS = new ArrayList<>();
    /** How many drops have fallen, for the debug overlay. */
    private static int dripped;
    /** When Squall last drew the drips ({@link StormState#time}); {@code -1e9} means never. */
    private static double lastDrawn = -1e9;

    private Drips() {
    }

    /** Whether this point lands in a puddle deep enough to take it. */
    public static boolean intoPuddle(final Point p) {
        final SquallConfig config = SquallClient.config();
        if (p.water || !config.wetGround() || StormState.puddles <= 0.05F) {
            return false;
        }
        final float threshold = Puddles.threshold(StormState.puddles, config.puddles());
        if (!p.runs) {
            return Puddles.depth(p.x, p.z) > threshold + 0.03F;
        }
        // Runs are measured against the hollow's foot, with a lift that fades out
        // smoothly as the threshold rises from 0.8.
        final float foot = Puddles.hollowThresholds(StormState.puddles, config.puddles())[2] + 0.03F;
        // A smoothstep from threshold 0.8 to 1.02. The lift is 0.3 up to 0.8, 0.15 at 0.91, and 0
        // from 1.02 on.
        final float t = Math.max(0F, Math.min(1F, (threshold - 0.8F) / 0.22F));
        final float lift = 0.3F * (1F - t * t * (3F - 2F * t));
        return Puddles.depth(p.x, p.z) + lift > foot;
    }

    /** How many drops have fallen. */
    public static int dripped() {
        return dripped;
    }

    /** The live points. Not thread-safe: the list is changed on the client tick. */
    public static List<Point> points() {
        return POINTS;
    }

    /** Marks that Squall has just drawn the drips. */
    public static void drawn() {
        lastDrawn = StormState.time;
    }

    /** Whether Squall drew the drips within the last two time units. */
    private static boolean drawnBySquall() {
        // The second test makes a clock that ran backwards count as not drawn. The initial -1e9
        // starts this false.
        return StormState.time - lastDrawn < 2.0 && StormState.time >= lastDrawn;
    }

    /** Whether drips should happen at all: the storm is drawing and wet ground exists. */
    public static boolean active() {
        return SkyPainter.active()
                && SquallClient.config().wetGround()
                && SquallClient.config().drips()
                && StormState.wetness >= 0.05F;
    }

    /**
     * Drops stale points, then probes for new ones up to {@link #MOST_POINTS}. Without
     * a level, a player or active drips the list empties; while paused nothing happens.
     */
    public static void tick(final Minecraft mc) {
        final ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null || !active()) {
            // Clearing here keeps stale points from reappearing when drips come back on.
            POINTS.clear();
            return;
        }

        // A paused game neither drips nor finds new points.
        if (mc.m_91104_()) {
            return;
        }

        final double time = StormState.time;
        final BlockPos player = mc.f_91074_.m_20183_();
        final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();

        // Drop points that are too old, from the future, more than 16 blocks away, or
        // no longer in place.
        final Iterator<Point> old = POINTS.iterator();
        while (old.hasNext()) {
            final Point p = old.next();
            final double dx = p.x - player.m_123341_();
            final double dz = p.z - player.m_123343_();
            // A time before birth means the storm clock went back, which would leave since and age
            // meaningless. Range is REACH + 4 = 16 blocks, squared to 256, so points get four
            // blocks of slack past the search reach.
            if (time - p.born > POINT_LIFE || time < p.born
                    || (dx * dx + dz * dz) > (REACH + 4) * (REACH + 4)
                    || !stillThere(level, scratch, p)) {
                old.remove();
            }
        }

        // The cap is rechecked each try because one scan may add up to three points.
        for (int i = 0; i < TRIES && POINTS.size() < MOST_POINTS; i++) {
            final int x = player.m_123341_() + RANDOM.m_188503_(REACH * 2 + 1) - REACH;
            final int z = player.m_123343_() + RANDOM.m_188503_(REACH * 2 + 1) - REACH;
            if (RANDOM.m_188499_()) {
                scan(level, scratch, x, z, player.m_123342_(), time);
            } else {
                scanRun(level, scratch, x, z, player.m_123342_(), time);
            }
        }

        for (Point p : POINTS) {
            final double since = p.since(time);
            // Runs never raise the vanilla particle, and neither does any drip while Squall has
            // drawn within the last 2.0 time units.
            if (!drawnBySquall() && !p.runs && since >= p.hang() && since - 0.05 < p.hang()) {
                // A vanilla particle as the drop lets go, when Squall has not drawn the
                // drips itself lately.
                level.m_7106_(ParticleTypes.f_123803_, p.x, p.y, p.z, 0.0, 0.0, 0.0);
            }
            if (!p.runs && since < 0.05) {
                // Counted for the debug overlay.
                dripped++;
            }
        }
    }

    /** Probes a column for an overhang: a solid top with open air under it, an open
     *  side to drip from, and something to land on below. */
    private static void scan(final ClientLevel level, final BlockPos.MutableBlockPos scratch,
            final int x, final int z, final int playerY, final double time) {
        final int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        scratch.m_122178_(x, top, z);
        if (!solid(level, scratch) || level.m_8055_(scratch).m_204336_(BlockTags.f_13035_)) {
            return;
        }

        // Walk down through the solid blocks to the underside of the overhang.
        int bottom = top;
        // Bottom goes down to top - 4 at most, so overhangs up to five blocks thick are found.
        // Anything thicker fails the open-air test below.
        while (top - bottom < THICKEST && solid(level, scratch.m_122178_(x, bottom - 1, z))) {
            bottom--;
        }
        final BlockState below = level.m_8055_(scratch.m_122178_(x, bottom - 1, z));
        // The scratch position is still bottom - 1 here, so the shape is read at the block under
        // the overhang.
        if (!below.m_60812_(level, scratch).m_83281_()
                || !below.m_60819_().m_76178_()
                || Math.abs(bottom - playerY) > 16) {
            return;
        }

        // The chosen side must be open below the overhang.
        final Direction face = SIDES[RANDOM.m_188503_(SIDES.length)];
        // The top is taken as the heightmap value minus one, so this demands that the neighbour's
        // top block lie at least two below bottom. That leaves the neighbour open from bottom - 1
        // up.
        if (level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x + face.m_122429_(),
                z + face.m_122431_()) >= bottom) {
            return;
        }
        final Biome biome = level.m_204166_(scratch).m_203334_();
        if (!biome.m_264473_() || biome.m_47554_() < 0.15F) {
            return;
        }

        // Sits 0.05 inside the block on the chosen face's axis, centred on the other.
        final float fx = x + (face.m_122429_() != 0
                ? 0.5F + face.m_122429_() * 0.45F : 0.5F);
        final float fz = z + (face.m_122431_() != 0
                ? 0.5F + face.m_122431_() * 0.45F : 0.5F);
        for (final Point p : POINTS) {
            // Added drips hang at bottom - 0.02, so a drip already on this overhang edge always
            // matches.
            if (!p.runs && Math.abs(p.x - fx) < 0.5F && Math.abs(p.z - fz) < 0.5F
                    && Math.abs(p.y - bottom) < 0.5F) {
                return;
            }
        }

        // Walk down the column to the first water or block that catches the drop; any
        // other fluid, or nothing within DEEPEST_FALL, means no point.
        BlockState landingBlock = null;
        float floor = 0F;
        boolean water = false;
        for (int y = bottom - 1; y >= bottom - DEEPEST_FALL; y--) {
            scratch.m_122178_(x, y, z);
            final BlockState state = level.m_8055_(scratch);
            if (state.m_60819_().m_205070_(FluidTags.f_13131_)) {
                landingBlock = state;
                // The landing is the water's surface inside that block, not the block's top.
                floor = y + state.m_60819_().m_76155_(level, scratch);
                water = true;
                break;
            }
            if (!state.m_60819_().m_76178_()) {
                return;
            }
            final VoxelShape shape = state.m_60812_(level, scratch);
            if (!shape.m_83281_()) {
                landingBlock = state;
                floor = y + (float) shape.m_83297_(Direction.Axis.Y);
                // Light is read from the air above the landing block.
                scratch.m_122173_(Direction.UP);
                break;
            }
        }
        if (landingBlock == null) {
            return;
        }

        // Water and a few soft block tags do not count as hard.
        final boolean hard = !water
                && !landingBlock.m_204336_(BlockTags.f_144274_)
                && !landingBlock.m_204336_(BlockTags.f_13029_)
                && !landingBlock.m_204336_(BlockTags.f_13035_)
                && !landingBlock.m_204336_(BlockTags.f_13089_);

        // Heavier rain spreads more points along the edge, each in its own jittered slot.
        final int spots = StormState.rain > 0.6F ? 3 : StormState.rain > 0.3F ? 2 : 1;
        for (int i = 0; i < spots && POINTS.size() < MOST_POINTS; i++) {
            // With several spots, each gets an even slot with ±0.06 jitter. Two spots centre at
            // 0.31 and 0.69, three at about 0.25, 0.5 and 0.75. A single spot lands anywhere in
            // 0.1 to 0.9.
            final float along = spots == 1 ? 0.1F + RANDOM.m_188501_() * 0.8F
                    : 0.12F + (i + 0.5F) / spots * 0.76F + (RANDOM.m_188501_() - 0.5F) * 0.12F;
            final float px = face.m_122429_() != 0
                    ? fx : x + along;
            final float pz = face.m_122431_() != 0
                    ? fz : z + along;
            add(level, scratch, px, bottom, pz, floor, water, hard, false, time);
            // add appends exactly one point, so the last element is the one just made.
            POINTS.get(POINTS.size() - 1).source = BlockPos.m_121882_(x, bottom, z);
        }
    }

    /** Probes a column for a wall dropping away on one side, for a point running down
     *  it to the ground or water at its foot. Only in steady rain and up to
     *  {@link #MOST_RUNS} at once. */
    private static void scanRun(final ClientLevel level, final BlockPos.MutableBlockPos scratch,
            final int x, final int z, final int playerY, final double time) {
        if (StormState.rain < 0.2F || runs() >= MOST_RUNS) {
            return;
        }
        final int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        scratch.m_122178_(x, top, z);
        if (!solid(level, scratch) || level.m_8055_(scratch).m_204336_(BlockTags.f_13035_)
                || Math.abs(top - playerY) > 16) {
            return;
        }

        final Direction face = SIDES[RANDOM.m_188503_(SIDES.length)];
        final int nx = x + face.m_122429_();
        final int nz = z + face.m_122431_();
        final int below = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, nx, nz) - 1;
        // The neighbour must be lower, but by no more than DEEPEST_FALL blocks.
        if (below >= top || top - below > DEEPEST_FALL) {
            return;
        }
        // One-block steps mostly make no run.
        if (top - below == 1 && RANDOM.m_188501_() < 0.75F) {
            // One-block steps make a run only a quarter of the time.
            return;
        }
        // The whole wall face must be sturdy on the open side.
        for (int y = below + 1; y <= top; y++) {
            scratch.m_122178_(x, y, z);
            if (!level.m_8055_(scratch).m_60783_(level, scratch, face)) {
                return;
            }
        }
        final Biome biome = level.m_204166_(scratch).m_203334_();
        if (!biome.m_264473_() || biome.m_47554_() < 0.15F) {
            return;
        }

        final float along = 0.15F + RANDOM.m_188501_() * 0.7F;
        // Offset 0.515 puts the run 0.015 past the wall face, in the neighbour column. stillThere
        // therefore checks the landing in that column.
        final float px = x + (face.m_122429_() != 0 ? 0.5F + face.m_122429_() * 0.515F : along);
        final float pz = z + (face.m_122431_() != 0 ? 0.5F + face.m_122431_() * 0.515F : along);
        for (final Point p : POINTS) {
            if (p.runs && Math.abs(p.x - px) < 0.6F && Math.abs(p.z - pz) < 0.6F
                    && Math.abs(p.floor - below) < 1.5F) {
                return;
            }
        }

        scratch.m_122178_(nx, below, nz);
        final BlockState ground = level.m_8055_(scratch);
        if (ground.m_60819_().m_205070_(FluidTags.f_13131_)) {
            final float surface = below + ground.m_60819_().m_76155_(level, scratch);
            // Drop y ends at surface + 0.03 after add's 0.02, so runs hang just above their
            // landing.
            add(level, scratch.m_7494_(), px, surface + 0.05F, pz, surface, true, false, true, time);
            POINTS.get(POINTS.size() - 1).source = BlockPos.m_121882_(x, top, z);
            return;
        }
        final VoxelShape shape = ground.m_60812_(level, scratch);
        // Ground holding any fluid other than water, or with no collision shape, makes no run.
        if (ground.m_60819_().m_76178_() && !shape.m_83281_()) {
            final float surface = below + (float) shape.m_83297_(Direction.Axis.Y);
            final boolean hard = !ground.m_204336_(BlockTags.f_144274_)
                    && !ground.m_204336_(BlockTags.f_13029_)
                    && !ground.m_204336_(BlockTags.f_13089_);
            add(level, scratch.m_7494_(), px, surface + 0.05F, pz, surface, false, hard, true, time);
            POINTS.get(POINTS.size() - 1).source = BlockPos.m_121882_(x, top, z);
        }
    }

    /** Live wall points right now. */
    private static int runs() {
        int n = 0;
        for (final Point p : POINTS) {
            n += p.runs ? 1 : 0;
        }
        return n;
    }

    /** Whether a point's block, the air under an overhang and its landing still stand —
     *  checked in place rather than rescanned. */
    private static boolean stillThere(final ClientLevel level,
            final BlockPos.MutableBlockPos scratch, final Point p) {
        // The source is the overhang's underside block for drips and the wall's top block for
        // runs.
        scratch.m_122178_(BlockPos.m_121983_(p.source), BlockPos.m_122008_(p.source), BlockPos.m_122015_(p.source));
        if (!solid(level, scratch)) {
            return false;
        }
        final int x = (int) Math.floor(p.x);
        final int z = (int) Math.floor(p.z);
        if (!p.runs) {
            // The space directly under the overhang must still be open.
            final BlockState under = level.m_8055_(scratch.m_122178_(x, BlockPos.m_122008_(p.source) - 1, z));
            if (!under.m_60812_(level, scratch).m_83281_()
                    || !under.m_60819_().m_76178_()) {
                return false;
            }
        }
        // The landing must still be there: water for a water point, a block otherwise.
        scratch.m_122178_(x, (int) Math.floor(p.floor - 0.01F), z);
        final BlockState floor = level.m_8055_(scratch);
        return p.water
                ? floor.m_60819_().m_205070_(FluidTags.f_13131_)
                : !floor.m_60812_(level, scratch).m_83281_();
    }

    /** Adds a point lit from {@code lightAt}, rolling its schedule: drips come faster
     *  the wetter the ground and the heavier the rain, runs faster in heavier rain. */
    private static void add(final ClientLevel level, final BlockPos lightAt,
            final float x, final float y, final float z, final float floor,
            final boolean water, final boolean hard, final boolean runs, final double time) {
        final int packed = Light.at(level, lightAt);
        final float day = Light.day();
        final float light = Light.bright(packed, day);
        final float warm = Light.warm(packed, day);
        // Drips take 0.7 to 3.0 divided by wetness * (0.5 + 0.5 * rain). With wetness 1 and rain 1
        // that is 0.7 to 3.0. With wetness 0.5 and no rain it is 2.8 to 12. The 0.15 floor caps it
        // at 20.
        double period = (0.7 + RANDOM.m_188500_() * 2.3)
                / Math.max(0.15, StormState.wetness * (0.5 + 0.5 * StormState.rain));
        if (runs) {
            // Runs take 0.22 to 0.52 divided by rain, with rain held at 0.3 or more. Rain 1 gives
            // 0.22 to 0.52, and rain 0.2 gives about 0.73 to 1.73.
            period = (0.22 + RANDOM.m_188500_() * 0.3) / Math.max(0.3, StormState.rain);
        }
        // Only drips may pour, about 35% of them.
        final boolean pour = !runs && RANDOM.m_188501_() < 0.35f;
        POINTS.add(new Point(x, y - 0.02F, z, floor, water, hard, light, warm,
                runs, pour, time,
                period,
                RANDOM.m_188500_()));
    }

    /** Whether the block is solid: not air, no fluid, and with a collision shape. */
    private static boolean solid(final ClientLevel level, final BlockPos pos) {
        final BlockState state = level.m_8055_(pos);
        return !state.m_60795_()
                && state.m_60819_().m_76178_()
                && !state.m_60812_(level, pos).m_83281_();
    }
}
