package dev.squall.client.render;

import dev.squall.client.Compat;
import dev.squall.client.Dew;
import dev.squall.client.SquallClient;
import dev.squall.client.StormState;
import dev.squall.config.SquallConfig;
import dev.squall.core.Puddles;
import dev.squall.core.Quality;
import dev.squall.core.Shelter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TallGrassBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wet ground: builds a mesh of wet surfaces, steps, walls, leaves and grass
 * around the player, spread over several frames, and a voxel map of the
 * nearby blocks for reflections.
 */
public final class WetGround {

    private static final Logger LOGGER = LoggerFactory.getLogger("squall");

    private static final float LIFT = 0.012F;

    /** Where an open water surface stands, relative to the top of the water block. */
    private static final float WATER_SURFACE = -0.105F;

    /** How many blocks a column walks down past things that only stand over the ground. */
    private static final int SHELTER_DEPTH = 12;

    /** How far down a column is searched for a covered floor. */
    private static final int FLOOR_DEPTH = 32;

    /** Roofs thinner than this give their floor a covered surface. */
    private static final int ROOF_THICKNESS = 4;

    /** Past this many roof blocks the search for a floor stops. */
    private static final int THICKEST_ROOF = 12;

    /** How many steps a covered level spreads under thick roofs. */
    private static final int UNDER_THICK_REACH = 10;

    /** How far walls are drawn, and how far below and above the anchor. */
    private static final int WALL_RADIUS = 32;
    private static final int WALL_BELOW = 16;
    private static final int WALL_ABOVE = 24;

    /** How far leaves are drawn, in blocks and in depth into the canopy. */
    private static final int LEAF_RADIUS = 28;
    private static final int LEAF_DEPTH = 5;

    /** How far grass is drawn. */
    private static final int GRASS_RADIUS = 22;

    /**
     * Cached because values() makes a new array on every call.
     */
    private static final Direction[] FACES = Direction.values();

    private static final float WALL_DRIVEN = 0.45F;

    /** The four horizontal sides a wall can face. */
    private static final Direction[] SIDES = {Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH};

    /** Footprint area below which a collision shape counts as small. */
    private static final double SMALL_FOOTPRINT = 0.35;

    /** Seconds for held water to drain away completely. */
    private static final float COVERED_DRY_SECONDS = 600.0F;

    private static final float BIAS_RANGE = 0.6F;

    /** The oldest a build may get before it is redone. */
    private static final double REBUILD_SECONDS = 2.0;

    /** Time one frame may spend on a build before it continues next frame. */
    public static final long BUILD_BUDGET_NANOS = 2_000_000L;

    /** Blocks the reflection map reaches from its anchor on each side. */
    public static final int MAP_REACH = 32;

    /** Voxels per side: twice the reach. */
    public static final int MAP_SIZE = MAP_REACH * 2;

    /** Voxels below the anchor. */
    public static final int MAP_BELOW = 8;

    /** Voxels from the bottom of the box up. */
    public static final int MAP_LAYERS = 32;

    /** The current mesh; null until a build with quads finishes. */
    private static GpuMesh mesh;
    private static int quads;

    /** What stands in each map cell, packed BGR plus sky and block light at bits 24..31. */
    private static int[] map;

    /** The block state in each map cell. */
    private static BlockState[] mapStates;

    /** The packed shape of each map cell. */
    private static int[] mapShapes;

    /** Which of a block's 4 per axis parts stand, one bit each, x fastest. */
    private static long[] mapMasks;

    /** The position the map is centred on. */
    private static int mapAnchorX, mapAnchorY, mapAnchorZ;

    private static int mapGeneration;
    private static ClientLevel mapFor;
    private static int mapEdits;

    /** Frees what holds the map pixels. */
    private static Runnable mapRelease;

    /** Build timings, for measuring without a profiler attached. */
    private static int timedBuilds;
    private static long meshNanos;
    private static long mapNanos;
    private static long uploadNanos;
    private static long worstBuildNanos;
    private static long worstMapNanos;

    /** Where the current build is anchored. */
    private static int anchorX;
    private static int anchorY;
    private static int anchorZ;

    /** Where the current mesh is anchored. */
    private static int meshX;
    private static int meshY;
    private static int meshZ;
    private static int meshRadius;
    private static ClientLevel meshFor;

    /** What the last build was started with. */
    private static int builtRadius;
    private static int builtEdits;
    /**
     * Starts far in the past, so the first prepare always starts a build.
     */
    private static double builtAt = -1e9;
    private static ClientLevel builtFor;

    public static void resetTimes() {
        timedBuilds = 0;
        meshNanos = 0;
        mapNanos = 0;
        uploadNanos = 0;
        worstBuildNanos = 0;
        worstMapNanos = 0;
    }

    /** Bills the upload of a finished map. */
    public static void timeUpload(long nanos) {
        uploadNanos += nanos;
        // The worst map frame includes uploads.
        worstMapNanos = Math.max(worstMapNanos, nanos);
    }

    public static String times() {
        // At least 1, so no build gives no division by zero. The averages are per build started.
        int n = Math.max(1, timedBuilds);
        return String.format(Locale.ROOT,
                "%d rebuilds: mesh %.1f ms, map %.1f ms, upload %.1f ms each in all; worst frame of mesh %.1f ms, of map and upload %.1f ms",
                timedBuilds, meshNanos / 1e6 / n, mapNanos / 1e6 / n, uploadNanos / 1e6 / n,
                worstBuildNanos / 1e6, worstMapNanos / 1e6);
    }

    /** Counts how often the reflection map was replaced. */
    public static int mapGeneration() {
        return mapGeneration;
    }

    /** Number of draws counted so far. */
    private static int draws;

    /** True once wet ground was turned off after a failure. */
    private static boolean broken;

    private WetGround() {}

    public static int draws() {
        return draws;
    }

    public static boolean broken() {
        return broken;
    }

    public static int quads() {
        return quads;
    }

    public static int[] map() {
        return map;
    }

    public static BlockState[] mapStates() {
        return mapStates;
    }

    public static int[] mapShapes() {
        return mapShapes;
    }

    public static long[] mapMasks() {
        return mapMasks;
    }

    /** The world position a map voxel stands at; voxel Y 0 is the bottom, Y 8 the anchor line. */
    public static BlockPos mapPos(int vx, int vy, int vz) {
        return new BlockPos(mapAnchorX - MAP_REACH + vx, mapAnchorY - MAP_BELOW + vy, mapAnchorZ - MAP_REACH + vz);
    }

    /** True while the sky layer draws, there is ground to show and nothing failed. */
    public static boolean active() {
        return SkyPainter.active() && ground() && !broken;
    }

    /**
     * True when there is anything in the ground for us to show: wetness,
     * standing puddles, snow or dew.
     */
    public static boolean ground() {
        return SquallClient.config().wetGround()
                && (StormState.wetness > 0.005F || StormState.puddles > 0.002F || snow() > 0.005F
                        || Dew.amount() > 0.005F);
    }

    /** How much snow stands, 0..1: zero when the config keeps the ground bare. */
    public static float snow() {
        return SquallClient.config().snowCover() ? StormState.snow : 0.0F;
    }

    /**
     * Returns whether there is a mesh to draw this frame. A frame over budget
     * keeps the one it has; the new one arrives a frame or two later.
     */
    public static boolean prepare() {
        Minecraft mc = Minecraft.m_91087_();
        if (!active() || mc.f_91073_ == null || mc.f_91074_ == null) return false;
        try {
            long start = System.nanoTime();
            // Drop a build left over from another level or gone stale.
            if (building != null && (building.level != mc.f_91073_
                    || StormState.time - builtAt > 4.0 || StormState.time < builtAt)) {
                // A build older than 4 s, or one from before the clock went back, is dropped.
                building = null;
            }
            BlockPos at = mc.f_91074_.m_20183_();
            // Moving up to 2 blocks across or 8 up or down keeps the anchor.
            boolean moved = Math.abs(at.m_123341_() - anchorX) > 2
                    || Math.abs(at.m_123343_() - anchorZ) > 2
                    || Math.abs(at.m_123342_() - anchorY) > 8;
            // Fresh compares against the mesh's level, so the first build on a new level runs to
            // the end in one frame.
            boolean fresh = mc.f_91073_ != meshFor;
            if (building == null && (fresh || moved || builtRadius != radius()
                    || Edits.generation() != builtEdits || parts() != builtParts
                    || StormState.time - builtAt > REBUILD_SECONDS || StormState.time < builtAt)) {
                // On a new level the old mesh is retired at once, so it is never drawn over
                // another level.
                if (fresh && mesh != null) {
                    RainPainter.retireLater(mesh);
                    mesh = null;
                }
                startBuild(mc.f_91073_, at);
                timedBuilds++;
            }
            if (building != null) {
                // The first build on a new level runs to the end in one go.
                continueBuild(fresh ? Long.MAX_VALUE : start + BUILD_BUDGET_NANOS);
                long took = System.nanoTime() - start;
                meshNanos += took;
                worstBuildNanos = Math.max(worstBuildNanos, took);
            }
            return mesh != null && quads > 0;
        } catch (RuntimeException e) {
            fail("building the wet ground failed", e);
            return false;
        }
    }

    /** The parts the last build included, so a change forces a rebuild. */
    private static int builtParts;

    /**
     * The bits are 1 walls, 2 leaves and grass, 4 snow and 8 dew.
     */
    private static int parts() {
        SquallConfig config = SquallClient.config();
        return (config.wetWalls() ? 1 : 0)
                | (config.wetLeaves() ? 2 : 0)
                | (snow() > 0 ? 4 : 0)
                | (Dew.amount() > 0 ? 8 : 0);
    }

    /** The current mesh, or null. */
    public static GpuMesh mesh() {
        return mesh;
    }

    /** Model-view matrix: the pass view plus the mesh's own anchor. */
    public static Matrix4f modelView(Matrix4f base, double camX, double camY, double camZ) {
        // The anchor minus the camera is worked out in double before the cast. Vertices are stored
        // relative to the anchor, so the floats stay small.
        return new Matrix4f(base).translate(
                (float) (meshX - camX),
                (float) (meshY - camY),
                (float) (meshZ - camZ));
    }

    public static Quality quality() {
        return Quality.of(SquallClient.config().quality());
    }

    public static int radius() {
        return quality().radius;
    }

    /** Scan steps, refinement steps and the mesh radius, for the shader. */
    public static Vector3f shape() {
        Quality q = quality();
        // Both counts share one float. They can be told apart only while refine stays under 8:
        // refine 3 with mapSteps 2 gives 19.
        return new Vector3f(q.steps, q.refine + 8 * q.mapSteps, meshRadius);
    }

    /**
     * Time wraps every 3600 s to keep float precision. Anything that moves with it jumps back at
     * the wrap.
     */
    public static Vector4f params() {
        return new Vector4f(
                StormState.wetness,
                Puddles.threshold(StormState.puddles, SquallClient.config().puddles()),
                (float) (StormState.time % 3600.0),
                StormState.rain);
    }

    /**
     * The sky colours, sun, snow and dew, screen size, strength, puddle
     * thresholds and fog code, packed into one matrix for the shaders.
     */
    public static Matrix4f sky(int width, int height) {
        float[] horizon = Haze.tint();
        float[] hollows = Puddles.hollowThresholds(StormState.puddles,
                SquallClient.config().puddles());
        float[] zenith = {horizon[0] * 0.92F, horizon[1] * 0.92F, horizon[2] * 0.95F};
        // Blend toward a clear sky's colours as far as the sky is clear.
        float clear = clearSky();
        if (clear > 0F) {
            // At sun height 0, day is 0.12, low is 1 and glow is 0.57. The clear horizon then
            // becomes 0.57, 0.35, 0.20, a warm low sun.
            float day = Math.max(0.05F, Math.min(1F, 0.12F + StormState.sunHeight * 2.2F));
            float low = Math.max(0F, 1F - Math.abs(StormState.sunHeight) * 5F);
            float glow = Math.min(1F, day + 0.45F * low);
            float[] clearHorizon = {(0.66F + 0.34F * low) * glow, (0.78F - 0.16F * low) * glow, (0.95F - 0.60F * low) * glow};
            float[] clearZenith = {(0.30F + 0.10F * low) * day, 0.50F * day, (0.92F - 0.10F * low) * day};
            for (int i = 0; i < 3; i++) {
                horizon[i] += (clearHorizon[i] - horizon[i]) * clear;
                zenith[i] += (clearZenith[i] - zenith[i]) * clear;
            }
        }
        // Fog reported by another mod overrides the sky colours.
        float fog = 0F;
        Minecraft mc = Minecraft.m_91087_();
        float[] haze = mc.f_91074_ == null ? null : Compat.hazeSky(mc.f_91074_.m_20188_());
        // Haze needs at least five values. Value 3 pulls the horizon and the larger of value 4 and
        // 0.85 × value 3 pulls the zenith.
        if (haze != null && haze.length >= 5) {
            for (int i = 0; i < 3; i++) {
                horizon[i] += (haze[i] - horizon[i]) * haze[3];
                zenith[i] += (haze[i] - zenith[i]) * Math.max(haze[4], haze[3] * 0.85F);
            }
            fog = Math.max(haze[3], haze[4]);
        }
        float[] sun = StormState.sun;
        // The leading 1 keeps the code at 1 or more, so the sign set below always survives. The
        // fraction holds how clear the sky is, and the even part holds the fog in 256 steps. Fog
        // 0.5 with clear 0.3 gives 1.3 + 256 = 257.3.
        float code = 1.0F + clear + 2.0F * Math.round(fog * 255.0F);
        // JOML reads these sixteen values column by column, so each line below is one column of
        // the matrix. The fourth column carries snow plus twice the dew code: snow stays in 0..1
        // and the dew code in the even part. At the top of that range a float keeps only about
        // 1/1000 of the snow fraction.
        return new Matrix4f(
                horizon[0], horizon[1], horizon[2], snow() + 2.0F * dewCode(),
                zenith[0], zenith[1], zenith[2], sun[0],
                width, height, SquallClient.config().strength() / 100F, 0F,
                hollows[0], hollows[1], hollows[2],
                (sun[1] >= 0 ? 1.0F : -1.0F) * code);
    }

    /** How clear the sky is, 0..1. */
    public static float clearSky() {
        // Rain 0.4 gives 0.4. Any rain from 0.667 up gives 0.
        return Math.max(0F, 1F - Math.max(StormState.rain * 1.5F, StormState.darkness));
    }

    /** Dew amount and glitter, six bits each, packed into one float. */
    private static float dewCode() {
        float dew = Math.max(0F, Math.min(1F, Dew.amount()));
        float glitter = Math.max(0F, Math.min(1F, Dew.glitter()));
        // Dew takes the values 0..63 and glitter the multiples of 64 up to 4032, so the sum stays
        // a whole number up to 4095 that a float holds exactly. For example, dew 0.5 and glitter 1
        // give 32 + 4032 = 4064.
        return Math.round(dew * 63F) + 64F * Math.round(glitter * 63F);
    }

    /** Counts one draw. */
    public static void drawn() {
        draws++;
    }

    /** Turns wet ground off once and logs why. */
    public static void fail(String why, Throwable error) {
        // Only the first failure is logged. Nothing here clears broken, so wet ground stays off.
        if (!broken) {
            broken = true;
            LOGGER.error("Squall turned off wet ground: {}", why, error);
        }
    }

    // ---- The build -----------------------------------------------------

    /** Blocks whose shape threw, so each kind is logged only once. */
    private static final Set<Block> badShapes = ConcurrentHashMap.newKeySet();

    private static void badShape(BlockState state, RuntimeException error) {
        // Keyed by block rather than state, so each block type is logged once whatever its state.
        if (badShapes.add(state.m_60734_())) {
            LOGGER.warn("Squall skipped a block with a broken shape: {}", state, error);
        }
    }

    /** One mesh in the making, carried across frames. */
    private static final class Build {
        final ClientLevel level;
        final float elapsed;
        final int radius;
        final int size;
        final int origin;
        final Shelter shelter;
        final boolean[] water;
        final boolean[] cold;
        /** Columns that take no water at all. */
        final boolean[] dry;
        final boolean snowy;
        final boolean dewy;
        /** The height just above the top block of every column. */
        final int[] tops;
        /** The floor found under a thick roof, per column, or NaN. */
        final float[] underThick;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        /** The next row of columns to scan. */
        int row;
        /** After the rows: 0 join, 1 solve, 2 cells, then finish. */
        int step;
        /** The ground cells, or null until step 2 ran. */
        List<float[]> cells;
        final List<float[]> steps = new ArrayList<>();
        final List<float[]> risers = new ArrayList<>();

        Build(ClientLevel level, float elapsed, int radius) {
            this.level = level;
            this.elapsed = elapsed;
            this.radius = radius;
            // Radius 32 gives size 67 and origin 33. Cells read one column out and walls read two,
            // and the extra rings cover those reads.
            size = radius * 2 + 3;
            origin = radius + 1;
            shelter = new Shelter(size);
            water = new boolean[size * size];
            cold = new boolean[size * size];
            dry = new boolean[size * size];
            snowy = snow() > 0F;
            dewy = Dew.amount() > 0F;
            tops = new int[size * size];
            underThick = new float[size * size];
            Arrays.fill(underThick, Float.NaN);
        }
    }

    private static MapBuild mapBuilding;

    /** The mesh build in progress, or null. */
    private static Build building;

    private static void startBuild(ClientLevel level, BlockPos at) {
        double since = StormState.time - builtAt;
        // Held water from another level means nothing here.
        if (level != builtFor) heldWater = new HashMap<>();
        // Clamped to 0..10 s, so a long pause drains held water no faster than a 10 s gap.
        float elapsed = (float) Math.max(0.0, Math.min(10.0, since));
        anchorX = at.m_123341_();
        anchorY = at.m_123342_();
        anchorZ = at.m_123343_();
        builtAt = StormState.time;
        builtEdits = Edits.generation();
        builtParts = parts();
        builtFor = level;
        builtRadius = radius();
        building = new Build(level, elapsed, builtRadius);
    }

    /**
     * Continues the build until the deadline. Returns true when it finished
     * and the new mesh was swapped in.
     */
    private static boolean continueBuild(long until) {
        Build b = building;
        boolean worked = false;
        // The do-while runs at least one step per call even when the deadline has already passed,
        // so a build always moves forward.
        do {
            // After the rows, each call runs at most one of join, solve, cells and finish. Each
            // heavy step then gets its own frame, unless the deadline is Long.MAX_VALUE, when
            // everything runs in one call.
            if (b.row >= b.size && worked && until != Long.MAX_VALUE) return false;
            worked = true;
            if (b.row < b.size) {
                for (int gx = 0; gx < b.size; gx++) scanColumn(b, gx, b.row);
                b.row++;
            } else if (b.step == 0) {
                joinUnderThick(b.level, b.shelter, b.underThick, b.size, b.origin);
                b.step++;
            } else if (b.step == 1) {
                b.shelter.solve();
                b.step++;
            } else if (b.step == 2) {
                b.cells = buildCells(b);
                b.step++;
            } else {
                finishBuild(b);
                building = null;
                return true;
            }
        } while (System.nanoTime() <= until);
        return false;
    }

    /** Measures one column: its open surface, steps and any covered floor below. */
    private static void scanColumn(Build b, int gx, int gz) {
                ClientLevel level = b.level;
                BlockPos.MutableBlockPos pos = b.pos;
                int origin = b.origin;
                // Column origin is the anchor column. The arrays reach one ring past the circle on
                // each side, so neighbour reads stay inside.
                int x = anchorX + gx - origin;
                int z = anchorZ + gz - origin;
                // Starts at the block under the heightmap height. Blocks without collision do not
                // raise the MOTION_BLOCKING heightmap, so a plant sits in the cell at tops.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                // A snow layer on top counts as the top block.
                if (level.m_8055_(pos.m_122178_(x, y + 1, z)).m_60713_(Blocks.f_50125_)) y++;
                // Climb through up to four stacked blocks of this kind.
                int up = 0;
                while (up < 4 && level.m_8055_(pos.m_122178_(x, y + 1, z)).m_60713_(Blocks.f_152499_)) {
                    y++;
                    up++;
                }
                // The top is one above the highest counted block. The walls, leaves and grass read
                // these tops later.
                b.tops[gx + gz * b.size] = y + 1;
                pos.m_122178_(x, y, z);
                Biome biome = level.m_204166_(pos).m_203334_();
                boolean falls = biome.m_264473_();
                boolean frozen = falls && biome.m_47554_() < 0.15F;
                b.cold[gx + gz * b.size] = frozen;
                // A frozen column stays dry unless snow or dew is drawn. A dry column gets no
                // cells, steps, walls, leaves or grass.
                b.dry[gx + gz * b.size] = !falls || (frozen && !b.snowy && !b.dewy);
                BlockState state = level.m_8055_(pos);
                // Walk down past things that only stand over the ground.
                int down = 0;
                while (down < SHELTER_DEPTH && standsOver(level, pos, state)) {
                    y--;
                    pos.m_122178_(x, y, z);
                    state = level.m_8055_(pos);
                    down++;
                }
                // Open water: the surface sits just under the block's top.
                if (state.m_60819_().m_205070_(FluidTags.f_13131_) && level.m_6425_(pos.m_7494_()).m_76178_()) {
                    // A water block at y 62 puts the surface at 63 - 0.105 = 62.895. The column
                    // stops here, so water gets no steps or covered floor.
                    b.shelter.setOpen(gx, gz, y + 1 + WATER_SURFACE);
                    b.water[gx + gz * b.size] = true;
                    return;
                }
                if (!state.m_60819_().m_76178_()) return;
                // Leaves never count as a flat surface, and neither do they count as a blocker or
                // a step.
                float top = state.m_204336_(BlockTags.f_13035_) ? Float.NaN : flatTop(level, pos, state);
                if (!Float.isNaN(top)) {
                    b.shelter.setOpen(gx, gz, y + top);
                } else if (!state.m_60795_() && !state.m_204336_(BlockTags.f_13035_)) {
                    // A block without a flat top only blocks when it stands on something with a
                    // flat top.
                    if (isGround(level, pos.m_7495_())) {
                        b.shelter.setBlocker(gx, gz, y);
                    }
                    // Steps only inside the mesh's circle.
                    int dx = gx - origin;
                    int dz = gz - origin;
                    if (!b.dry[gx + gz * b.size]
                            && dx * dx + dz * dz <= b.radius * b.radius) {
                        try {
                            addSteps(b.steps, b.risers, level, pos, state, x, y, z, frozen);
                        } catch (RuntimeException e) {
                            badShape(state, e);
                        }
                    }
                    // addSteps moved pos, so it is set back to the surface block before the floor
                    // search.
                    pos.m_122178_(x, y, z);
                }
                // Look below for a floor under a roof.
                boolean gap = false;
                int roof = 0;
                // The search starts under the top block. Solid blocks before the first gap count
                // as roof. The first solid block after a gap is the only floor candidate, and the
                // search returns there whatever it finds.
                for (int below = y - 1; below >= y - FLOOR_DEPTH; below--) {
                    pos.m_122178_(x, below, z);
                    BlockState floor = level.m_8055_(pos);
                    // Passable blocks, leaves and things that only stand over the ground all open
                    // a gap.
                    if (floor.m_60795_() || floor.m_204336_(BlockTags.f_13035_)
                            || (floor.m_60819_().m_76178_() && floor.m_60812_(level, pos).m_83281_())
                            || standsOver(level, pos, floor)) {
                        gap = true;
                        continue;
                    }
                    // A fluid in the way ends the search with no floor.
                    if (!floor.m_60819_().m_76178_()) return;
                    if (gap) {
                        float floorTop = flatTop(level, pos, floor);
                        BlockState above = level.m_8055_(pos.m_122178_(x, below + 1, z));
                        // The floor needs a flat top, and the block above it must be passable and
                        // free of fluid. Otherwise the column gets no covered level.
                        if (!Float.isNaN(floorTop)
                                && (above.m_60812_(level, pos).m_83281_() || standsOver(level, pos, above))
                                && above.m_60819_().m_76178_()) {
                            if (roof < ROOF_THICKNESS) {
                                b.shelter.setCovered(gx, gz, below + floorTop);
                            } else {
                                // Under a thick roof: kept for the join step.
                                b.underThick[gx + gz * b.size] = below + floorTop;
                            }
                        }
                        return;
                    }
                    // Roof counts only the blocks under the top block. A roof three blocks thick
                    // in all gives 2, which is below ROOF_THICKNESS, so its floor is covered.
                    roof++;
                    if (roof >= THICKEST_ROOF) return;
                }
    }

    /** The open and covered ground cells inside the circle. */
    private static List<float[]> buildCells(Build b) {
                Shelter shelter = b.shelter;
                int size = b.size;
                int origin = b.origin;
                int radius = b.radius;
                boolean[] water = b.water;
                boolean[] cold = b.cold;
                float[][] held = remember(shelter, size, origin, b.elapsed);
                List<float[]> cells = new ArrayList<>();
                for (int gz = 1; gz < size - 1; gz++) {
                for (int gx = 1; gx < size - 1; gx++) {
                    int dx = gx - origin;
                    int dz = gz - origin;
                    if (dx * dx + dz * dz > radius * radius) continue;
                    int i = gx + gz * size;
                    if (b.dry[i]) continue;
                    boolean frozen = cold[i];
                        // Water columns still give the shelter their open height for the
                        // neighbours' corners and flow, but they never get an open cell of their
                        // own.
                        if (!water[i])
                            addCell(cells, shelter, held, gx, gz, shelter.open(gx, gz), true, frozen, origin);
                        addCell(cells, shelter, held, gx, gz, shelter.covered(gx, gz), false, frozen, origin);
                    }
                }
                return cells;
    }

    /** Builds walls, leaves and grass and swaps in the new mesh. */
    private static void finishBuild(Build b) {
                int size = b.size;
                int origin = b.origin;
                int radius = b.radius;
                boolean[] cold = b.cold;
                List<float[]> cells = b.cells;
                List<float[]> steps = b.steps;
                List<float[]> risers = b.risers;
                // Walls and leaves stop two columns short of the mesh radius, because they read
                // two columns out.
                List<float[]> walls = SquallClient.config().wetWalls()
                        ? buildWalls(b.level, b.tops, cold, b.dry, size, origin, Math.min(WALL_RADIUS, radius - 2)) : List.of();
                List<float[]> leaves = SquallClient.config().wetLeaves()
                        ? buildLeaves(b.level, b.tops, cold, b.dry, size, origin, Math.min(LEAF_RADIUS, radius - 2)) : List.of();
                List<float[]> grass = SquallClient.config().wetLeaves()
                        ? buildGrass(b.level, b.tops, cold, b.dry, size, origin,
                                Math.min(GRASS_RADIUS, radius - 2)) : List.of();
                // The old mesh is retired rather than freed at once.
                if (mesh != null) {
                    RainPainter.retireLater(mesh);
                    mesh = null;
                }
                meshX = anchorX;
                meshY = anchorY;
                meshZ = anchorZ;
                meshRadius = radius;
                meshFor = b.level;
                // A build with nothing to draw still moves the anchor, but leaves mesh null, so
                // prepare reports nothing to draw.
                quads = cells.size() + steps.size() + risers.size() + walls.size() + leaves.size() + grass.size();
                if (quads == 0) return;

                // Vertices are relative to the mesh anchor.
                mesh = Meshes.mesh("Squall wet ground", true, quads * 4, w -> {
                    for (float[] c : cells) {
                        float y = c[2] - anchorY;
                        boolean frozen = c[21] > 0.5F;
                        // Kind tells open from covered and frozen from not.
                        float kind = c[20] > 0.5F ? (frozen ? 0.87F : 1.0F) : (frozen ? 0.62F : 0.75F);
                        int x = (int) c[0];
                        int z = (int) c[1];
                        corner(w, x, z, y, kind, c[4], c[16], c[8], c[12]);
                        corner(w, x + 1, z, y, kind, c[5], c[17], c[9], c[13]);
                        corner(w, x + 1, z + 1, y, kind, c[6], c[18], c[10], c[14]);
                        corner(w, x, z + 1, y, kind, c[7], c[19], c[11], c[15]);
                    }
                    for (float[] step : steps) {
                        float y = step[4] - anchorY;
                        float kind = step[5] > 0.5F ? 0.87F : 0.95F;
                        corner(w, step[0], step[1], y, kind, 1, 1, 0.5F, 0.5F);
                        corner(w, step[2], step[1], y, kind, 1, 1, 0.5F, 0.5F);
                        corner(w, step[2], step[3], y, kind, 1, 1, 0.5F, 0.5F);
                        corner(w, step[0], step[3], y, kind, 1, 1, 0.5F, 0.5F);
                    }
                    for (float[] riser : risers) riser(w, riser);
                    for (float[] wall : walls) wall(w, wall);
                    for (float[] leaf : leaves) leaf(w, leaf);
                    for (float[] blade : grass) blade(w, blade);
                });
    }

    /**
     * The flat steps and vertical risers of a block with an open top, read on
     * a 4x4 grid of its collision boxes.
     */
    private static void addSteps(List<float[]> steps, List<float[]> risers, ClientLevel level, BlockPos.MutableBlockPos pos,
                          BlockState state, int x, int y, int z, boolean frozen) {
        VoxelShape shape = state.m_60812_(level, pos.m_122178_(x, y, z));
        // Draws steps only when the block above has an empty collision shape. This call also moves
        // pos to y+1, which the caller has to undo.
        if (shape.m_83281_() || !level.m_8055_(pos.m_122178_(x, y + 1, z)).m_60812_(level, pos).m_83281_()) return;
        List<AABB> boxes = shape.m_83299_();
        float[] heights = new float[16];
        for (int i = 0; i < 16; i++) {
            // Samples the centres 0.125, 0.375, 0.625 and 0.875 on each axis. Index i has x = i &
            // 3 and z = i >> 2.
            double cx = ((i & 3) + 0.5) / 4.0;
            double cz = ((i >> 2) + 0.5) / 4.0;
            float h = Float.NaN;
            for (AABB box : boxes) {
                // The comparisons are strict, so a box edge that passes exactly through a sample
                // centre does not count. Boxes that reach above the block top are ignored.
                if (cx > box.f_82288_ && cx < box.f_82291_ && cz > box.f_82290_ && cz < box.f_82293_
                        && box.f_82292_ <= 1.0001 && (Float.isNaN(h) || box.f_82292_ > h)) {
                    h = (float) box.f_82292_;
                }
            }
            heights[i] = h;
        }
        // One strip per run of equal heights along each row.
        for (int row = 0; row < 4; row++) {
            for (int from = 0; from < 4;) {
                float h = heights[from + row * 4];
                int to = from + 1;
                while (to < 4 && Float.compare(heights[to + row * 4], h) == 0) to++;
                // Tops lower than 0.05 make no step.
                if (!Float.isNaN(h) && h >= 0.05F) {
                    steps.add(new float[] {x + from / 4f, z + row / 4f, x + to / 4f,
                            z + (row + 1) / 4f, y + h, frozen ? 1 : 0});
                }
                from = to;
            }
        }
        // Frozen blocks get steps but no risers.
        if (frozen) {
            return;
        }
        // Risers where neighbouring quarter cells differ in height.
        for (int edge = 1; edge < 4; edge++) {
            for (int axis = 0; axis < 2; axis++) {
                float rise = 0, hi = 0;
                int start = 0;
                // The extra step at along 4 compares two zeros, which flushes the last run.
                for (int along = 0; along <= 4; along++) {
                    float a = 0, c = 0;
                    if (along < 4) {
                        // Axis 0 compares x quarters edge-1 and edge along z, so its riser stands
                        // in the plane x = edge/4. Axis 1 does the same along x. A missing height
                        // counts as 0.
                        a = axis == 0 ? heights[edge - 1 + along * 4] : heights[along + (edge - 1) * 4];
                        c = axis == 0 ? heights[edge + along * 4] : heights[along + edge * 4];
                        a = Float.isNaN(a) ? 0 : a;
                        c = Float.isNaN(c) ? 0 : c;
                    }
                    // Height differences under 0.1 make no riser. The difference keeps its sign,
                    // so two runs facing opposite ways split even when their size matches.
                    float nextRise = Math.abs(a - c) >= 0.1F ? a - c : 0;
                    float nextHi = Math.max(a, c);
                    if (along == 4 || nextRise != rise || nextHi != hi) {
                        if (rise != 0 && along > start) {
                            float plane = edge / 4f;
                            float bottom = hi - Math.abs(rise);
                            // Stores x, y, z, axis, plane, run start, run end, bottom and top.
                            // Bottom is top minus the step, so a stair edge at 1 over 0.5 gives
                            // 0.5..1.
                            risers.add(new float[] {x, y, z, axis,
                                    plane, start / 4f, along / 4f, bottom, hi});
                        }
                        rise = nextRise;
                        hi = nextHi;
                        start = along;
                    }
                }
            }
        }
    }

    /** Draws one riser as a wall quad. */
    private static void riser(MeshWriter w, float[] f) {
        float x = f[0], y = f[1], z = f[2];
        boolean alongZ = f[3] < 0.5F;
        float plane = f[4], a0 = f[5], a1 = f[6];
        float y0 = y + f[7] - anchorY, y1 = y + f[8] - anchorY;
        float runoff0 = 0.6F;
        float runoff1 = 0.4F;
        float px0 = alongZ ? x + plane : x + a0, pz0 = alongZ ? z + a0 : z + plane;
        float px1 = alongZ ? x + plane : x + a1, pz1 = alongZ ? z + a1 : z + plane;
        float u0 = (alongZ ? z : x) + a0, u1 = (alongZ ? z : x) + a1;
        wallCorner(w, px0, y0, pz0, u0, y + f[7], WALL_DRIVEN, runoff0);
        wallCorner(w, px1, y0, pz1, u1, y + f[7], WALL_DRIVEN, runoff0);
        wallCorner(w, px1, y1, pz1, u1, y + f[8], WALL_DRIVEN, runoff1);
        wallCorner(w, px0, y1, pz0, u0, y + f[8], WALL_DRIVEN, runoff1);
    }

    // ---- Ground cells ---------------------------------------------------

    private static void addCell(List<float[]> cells, Shelter shelter, float[][] held, int gx, int gz, float height,
                         boolean open, boolean cold, int origin) {
        if (Float.isNaN(height)) return;
        float a = shelter.corner(gx, gz, height);
        float b = shelter.corner(gx + 1, gz, height);
        float c = shelter.corner(gx + 1, gz + 1, height);
        float d = shelter.corner(gx, gz + 1, height);
        float ka = held(shelter, held, gx, gz, height);
        float kb = held(shelter, held, gx + 1, gz, height);
        float kc = held(shelter, held, gx + 1, gz + 1, height);
        float kd = held(shelter, held, gx, gz + 1, height);
        // Skip cells with nothing to show.
        if (Math.max(Math.max(a, b), Math.max(c, d)) < 0.02F
                && Math.max(Math.max(ka, kb), Math.max(kc, kd)) < 0.02F
                && (open || StormState.wetness <= 0.005F)) return;
        cells.add(new float[] {anchorX + gx - origin, anchorZ + gz - origin, height, 0,
                a, b, c, d,
                shelter.pooling(gx, gz, height), shelter.pooling(gx + 1, gz, height),
                shelter.pooling(gx + 1, gz + 1, height), shelter.pooling(gx, gz + 1, height),
                shelter.flow(gx, gz, height), shelter.flow(gx + 1, gz, height),
                shelter.flow(gx + 1, gz + 1, height), shelter.flow(gx, gz + 1, height),
                ka, kb, kc, kd, open ? 1 : 0, cold ? 1 : 0});
    }

    /**
     * Spreads covered levels breadth first from every measured surface into
     * neighbouring columns, up to UNDER_THICK_REACH steps.
     */
    private static void joinUnderThick(ClientLevel level, Shelter shelter, float[] underThick, int size, int origin) {
        ArrayDeque<float[]> queue = new ArrayDeque<>();
        // Every measured open and covered level seeds the spread at distance 0, so thick-roof
        // floors join up with the levels around them.
        for (int gz = 0; gz < size; gz++) for (int gx = 0; gx < size; gx++) {
            float o = shelter.open(gx, gz), c = shelter.covered(gx, gz);
            if (!Float.isNaN(o)) queue.add(new float[] {gx, gz, o, 0});
            if (!Float.isNaN(c)) queue.add(new float[] {gx, gz, c, 0});
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (!queue.isEmpty()) {
            float[] at = queue.poll();
            // Entries carry their distance in steps, so spreading stops UNDER_THICK_REACH steps
            // from any measured surface.
            if (at[3] >= UNDER_THICK_REACH) continue;
            float h = at[2];
            for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                int nx = (int) at[0] + dx, nz = (int) at[1] + dz;
                if (nx < 0 || nz < 0 || nx >= size || nz >= size) continue;
                // Leave columns that already have a level close by.
                float covered = shelter.covered(nx, nz);
                // A neighbour is skipped when its covered level is near h or already lower. A
                // level that gets set is therefore only ever lowered later, which bounds how often
                // a column can change.
                if (!Float.isNaN(covered) && (Math.abs(covered - h) <= 1.05F || covered < h)) continue;
                float open = shelter.open(nx, nz);
                if (!Float.isNaN(open) && Math.abs(open - h) <= 1.05F) continue;
                float n = underThick[nx + nz * size];
                if (Float.isNaN(n) || Math.abs(n - h) > 1.05F) {
                    n = floorNear(level, pos, anchorX + nx - origin, anchorZ + nz - origin, h);
                }
                if (Float.isNaN(n)) continue;
                shelter.setCovered(nx, nz, n);
                queue.add(new float[] {nx, nz, n, at[3] + 1});
            }
        }
    }

    /** A floor of this column within about a block of the given level, or NaN. */
    private static float floorNear(ClientLevel level, BlockPos.MutableBlockPos pos, int x, int z, float h) {
        // The small offset maps a level that lies exactly on a boundary to the block below. h 64.0
        // tries 63 first, whose full top gives 64.
        int base = (int) Math.floor(h - 0.001F);
        for (int y : new int[] {base, base + 1, base - 1}) {
            BlockState floor = level.m_8055_(pos.m_122178_(x, y, z));
            if (floor.m_60795_() || floor.m_204336_(BlockTags.f_13035_) || !floor.m_60819_().m_76178_()
                    || standsOver(level, pos, floor)) continue;
            float top = flatTop(level, pos, floor);
            if (Float.isNaN(top) || Math.abs(y + top - h) > 1.05F) continue;
            // The space above the floor has to be open.
            BlockState above = level.m_8055_(pos.m_122178_(x, y + 1, z));
            if (above.m_60819_().m_76178_() && (above.m_60795_() || above.m_60812_(level, pos).m_83281_()
                    || standsOver(level, pos, above))) {
                return y + top;
            }
        }
        return Float.NaN;
    }

    /** The height of a block's flat top, or NaN when its top is not flat and whole. */
    private static float flatTop(ClientLevel level, BlockPos pos, BlockState state) {
        if (state.m_60838_(level, pos) || state.m_60713_(Blocks.f_152499_)) return 1;
        VoxelShape shape = state.m_60713_(Blocks.f_50125_) ? state.m_60808_(level, pos)
                : state.m_60812_(level, pos);
        if (shape.m_83281_()) return Float.NaN;
        double top = shape.m_83297_(Direction.Axis.Y);
        // A top under 0.05, or one above the block such as a fence post, is not flat. The
        // wholeness test below uses a band 0.02 thick under the top: for a top of 0.5, that is
        // 0.48..0.5.
        if (top < 0.05 || top > 1.0001) return Float.NaN;
        // The top counts only when it covers the whole footprint.
        boolean whole = !Shapes.m_83157_(
                Shapes.m_83048_(0, top - 0.02, 0, 1, top, 1), shape, BooleanOp.f_82685_);
        return whole ? (float) top : Float.NaN;
    }

    private static boolean isGround(ClientLevel level, BlockPos pos) {
        return !Float.isNaN(flatTop(level, pos, level.m_8055_(pos)));
    }

    /** Whether a block only stands over the ground rather than being ground itself. */
    private static boolean standsOver(ClientLevel level, BlockPos pos, BlockState state) {
        if (state.m_60838_(level, pos)) return false;
        if (small(level, pos, state)) return true;
        if (state.m_60795_() || state.m_204336_(BlockTags.f_13035_) || !state.m_60819_().m_76178_()) return false;
        VoxelShape shape = state.m_60812_(level, pos);
        return !shape.m_83281_() && Float.isNaN(flatTop(level, pos, state))
                && !Block.m_49918_(shape, Direction.DOWN);
    }

    /** Whether the collision shape covers less than SMALL_FOOTPRINT of the footprint. */
    private static boolean small(ClientLevel level, BlockPos pos, BlockState state) {
        if (state.m_60838_(level, pos) || state.m_60795_() || state.m_204336_(BlockTags.f_13035_)
                || !state.m_60819_().m_76178_()) return false;
        VoxelShape shape = state.m_60812_(level, pos);
        if (shape.m_83281_()) return false;
        double area = 0;
        try {
            // Sums every box, so boxes stacked over the same spot count again. A single 0.25 x
            // 0.25 post gives 0.0625, which is small.
            for (AABB box : shape.m_83299_()) area += (box.f_82291_ - box.f_82288_) * (box.f_82293_ - box.f_82290_);
        } catch (RuntimeException e) {
            badShape(state, e);
            return false;
        }
        return area < SMALL_FOOTPRINT;
    }

    // ---- Walls ----------------------------------------------------------

    /** A whole face: along from 0 to 1, up from 0 to 1. */
    private static final float[][] FULL_FACE = {{0, 1, 0, 1}};

    private static float[][] wallFace(ClientLevel level, BlockPos pos, BlockState state, Direction side) {
        try {
            return readWallFace(level, pos, state, side);
        } catch (RuntimeException e) {
            badShape(state, e);
            return null;
        }
    }

    /** The parts of a block's face on this side, as {along0, along1, up0, up1}, or null. */
    private static float[][] readWallFace(ClientLevel level, BlockPos pos, BlockState state, Direction side) {
        if (state.m_60734_() instanceof FenceBlock || state.m_60734_() instanceof FenceGateBlock) return null;
        if (state.m_60783_(level, pos, side)) return FULL_FACE;
        VoxelShape shape = state.m_60812_(level, pos);
        if (shape.m_83281_()) return null;
        boolean onX = side.m_122434_() == Direction.Axis.X;
        List<float[]> parts = new ArrayList<>();
        for (AABB box : shape.m_83263_(side).m_83299_()) {
            float a0 = (float) Math.max(0, onX ? box.f_82290_ : box.f_82288_);
            float a1 = (float) Math.min(1, onX ? box.f_82293_ : box.f_82291_);
            float b0 = (float) Math.max(0, box.f_82289_);
            float b1 = (float) Math.min(1, box.f_82292_);
            // Parts lower than 0.1 or narrower than 0.05 are dropped. Along runs on z for faces on
            // the x axis, and on x otherwise.
            if (b1 - b0 >= 0.1F && a1 - a0 >= 0.05F) parts.add(new float[] {a0, a1, b0, b1});
        }
        return parts.isEmpty() ? null : parts.toArray(new float[0][]);
    }

    private static boolean fullFace(float[][] parts) {
        // Counts as full when it spans the whole width and reaches from the bottom to at least
        // 0.8.
        return parts != null && parts.length == 1 && parts[0][0] <= 0.01F && parts[0][1] >= 0.99F
                && parts[0][2] <= 0.01F && parts[0][3] >= 0.8F;
    }

    /** Wall faces that the rain reaches from the side. */
    private static List<float[]> buildWalls(ClientLevel level, int[] tops, boolean[] cold, boolean[] dry, int size,
                                            int origin, int reach) {
        List<float[]> walls = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos next = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos run = new BlockPos.MutableBlockPos();
        // Starts two columns in because the lowest-top test reads two columns out in front and one
        // to each side.
        for (int gz = 2; gz < size - 2; gz++) for (int gx = 2; gx < size - 2; gx++) {
            int dx = gx - origin, dz = gz - origin;
            if (dx * dx + dz * dz > reach * reach || cold[gx + gz * size] || dry[gx + gz * size]) continue;
            int x = anchorX + dx, z = anchorZ + dz;
            int top = tops[gx + gz * size];
            for (Direction side : SIDES) {
                int nx = gx + side.m_122429_(), nz = gz + side.m_122431_();
                // The lowest top in front of the face and beside it.
                int low = Math.min(tops[nx + nz * size],
                        tops[nx + side.m_122429_() + (nz + side.m_122431_()) * size]);
                if (side.m_122429_() == 0) {
                    low = Math.min(low, Math.min(tops[nx - 1 + nz * size], tops[nx + 1 + nz * size]));
                } else {
                    low = Math.min(low, Math.min(tops[nx + (nz - 1) * size], tops[nx + (nz + 1) * size]));
                }
                // Faces below the lowest top in front get no rain. Only WALL_BELOW..WALL_ABOVE
                // around the anchor is drawn.
                int from = Math.max(low, anchorY - WALL_BELOW);
                int to = Math.min(top - 1, anchorY + WALL_ABOVE);
                for (int y = from; y <= to; y++) {
                    pos.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_() || state.m_204336_(BlockTags.f_13035_)
                            || state.m_204336_(BlockTags.f_13049_) || !state.m_60819_().m_76178_()) continue;
                    float[][] parts = wallFace(level, pos, state, side);
                    if (parts == null) continue;
                    next.m_122178_(x + side.m_122429_(), y, z + side.m_122431_());
                    BlockState front = level.m_8055_(next);
                    if (!front.m_60819_().m_76178_() || front.m_60783_(level, next, side.m_122424_())) continue;
                    float bottom = rainIn(tops, size, nx, nz, side, y);
                    // The upper edge moves halfway toward the rain one block up. Here 0.45 with 1
                    // above gives 0.725.
                    float upper = Math.max(bottom, (bottom + rainIn(tops, size, nx, nz, side, y + 1)) * 0.5F);
                    if (Math.max(bottom, upper) < 0.02F) continue;
                    // Runoff grows with the unbroken wall above.
                    int above = 0;
                    boolean fromTop = true;
                    for (int k = y + 1; k < top; k++) {
                        run.m_122178_(x, k, z);
                        if (!fullFace(wallFace(level, run, level.m_8055_(run), side))) {
                            fromTop = false;
                            break;
                        }
                        above++;
                    }
                    // With unbroken full faces up to the column top, no blocks above give feed 0.4
                    // at the top and 0.6 at the bottom. Three or more give 1. A broken wall above
                    // gives 0.12.
                    float feedTop = fromTop ? Math.min(1F, 0.4F + 0.2F * above) : 0.12F;
                    float feedBottom = fromTop ? Math.min(1F, 0.4F + 0.2F * (above + 1)) : 0.12F;
                    for (float[] part : parts) {
                        walls.add(new float[] {x, y, z, side.m_122411_(), bottom, upper,
                                feedBottom, feedTop, part[0], part[1], part[2], part[3]});
                    }
                }
            }
        }
        return walls;
    }

    /** How much rain reaches the front of a wall at this height. */
    private static float rainIn(int[] tops, int size, int gx, int gz, Direction side, int y) {
        // Open sky in front gives 1. Rain only from the column beyond or beside it gives 0.45.
        // Otherwise the face gets none.
        if (y >= tops[gx + gz * size]) return 1F;
        boolean out = y >= tops[gx + side.m_122429_() + (gz + side.m_122431_()) * size];
        boolean across = side.m_122429_() == 0
                ? y >= tops[gx - 1 + gz * size] || y >= tops[gx + 1 + gz * size]
                : y >= tops[gx + (gz - 1) * size] || y >= tops[gx + (gz + 1) * size];
        return out || across ? WALL_DRIVEN : 0F;
    }

    private static void wall(MeshWriter w, float[] f) {
        int x = (int) f[0], y = (int) f[1], z = (int) f[2];
        Direction side = Direction.m_122376_((int) f[3]);
        int sx = side.m_122429_(), sz = side.m_122431_();
        // A face on the positive side lies on the far plane of the block, x+1 or z+1.
        float ox = sx > 0 ? x + 1 : x;
        float oz = sz > 0 ? z + 1 : z;
        float ax = sx != 0 ? 0F : 1F;
        float az = sz != 0 ? 0F : 1F;
        float a0 = f[8], a1 = f[9], b0 = f[10], b1 = f[11];
        float y0 = y + b0 - anchorY, y1 = y + b1 - anchorY;
        float along = sx != 0 ? z : x;
        // Rain and runoff change in a straight line over the height of the face, so a part from b0
        // to b1 takes its share of the values for the whole block.
        float rain0 = f[4] + (f[5] - f[4]) * b0;
        float rain1 = f[4] + (f[5] - f[4]) * b1;
        float runoff0 = f[6] + (f[7] - f[6]) * b0;
        float runoff1 = f[6] + (f[7] - f[6]) * b1;
        wallCorner(w, ox + ax * a0, y0, oz + az * a0, along + a0, y + b0, rain0, runoff0);
        wallCorner(w, ox + ax * a1, y0, oz + az * a1, along + a1, y + b0, rain0, runoff0);
        wallCorner(w, ox + ax * a1, y1, oz + az * a1, along + a1, y + b1, rain1, runoff1);
        wallCorner(w, ox + ax * a0, y1, oz + az * a0, along + a0, y + b1, rain1, runoff1);
    }

    private static void wallCorner(MeshWriter w, float x, float y, float z, float u, float v, float rain, float runoff) {
        // The vertex values are position relative to the anchor, u, v, kind 0.5, rain, runoff and
        // 1.
        w.vertex(x - anchorX, y, z - anchorZ, u, v, 0.5F, rain, runoff, 1F);
    }

    private static void corner(MeshWriter w, float x, float z, float y, float kind, float exposure, float held,
                               float pooling, float flow) {
        // The weights put flow ahead of pooling. If both lie in 0..1, packed stays within about
        // 0.0125..0.9875, so the clamp only guards other inputs. Pooling 1 with flow 0.5 gives a
        // bias of 0.16 and a packed value of 0.633.
        float bias = (pooling - 0.5F) * 0.32F + (flow - 0.5F) * 0.85F;
        float packed = Math.max(0F, Math.min(1F, 0.5F + bias / 1.2F));
        // Vertex u and v are the world x and z, so textures line up from one build to the next.
        w.vertex(x - anchorX, y, z - anchorZ, x, z, kind, exposure, held, packed);
    }

    // ---- Leaves and grass -----------------------------------------------

    /** Exposed faces of the leaves at the top of each column. */
    private static List<float[]> buildLeaves(ClientLevel level, int[] tops, boolean[] cold, boolean[] dry, int size,
                                             int origin, int reach) {
        List<float[]> faces = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos next = new BlockPos.MutableBlockPos();
        for (int gz = 1; gz < size - 1; gz++) for (int gx = 1; gx < size - 1; gx++) {
            int dx = gx - origin, dz = gz - origin;
            if (dx * dx + dz * dz > reach * reach || dry[gx + gz * size]) continue;
            int x = anchorX + dx, z = anchorZ + dz;
            int top = tops[gx + gz * size] - 1;
            // The window reaches LEAF_DEPTH higher than the walls, so a canopy whose top is above
            // the wall range still shows.
            if (top < anchorY - WALL_BELOW || top > anchorY + WALL_ABOVE + LEAF_DEPTH) continue;
            pos.m_122178_(x, top, z);
            if (!level.m_8055_(pos).m_204336_(BlockTags.f_13035_)) continue;
            for (int y = top; y > top - LEAF_DEPTH; y--) {
                pos.m_122178_(x, y, z);
                BlockState state = level.m_8055_(pos);
                if (!state.m_204336_(BlockTags.f_13035_)) {
                    // Anything other than leaves or an empty cell ends the walk into the canopy.
                    if (!state.m_60795_()) break;
                    continue;
                }
                // Deeper leaves get less water.
                float soaked = 1F - 0.17F * (top - y);
                for (Direction face : FACES) {
                    next.m_122178_(x + face.m_122429_(), y + face.m_122430_(), z + face.m_122431_());
                    BlockState other = level.m_8055_(next);
                    if (other.m_204336_(BlockTags.f_13035_) || other.m_60783_(level, next, face.m_122424_())
                            || !other.m_60819_().m_76178_()) continue;
                    // Soaking falls 0.17 per block down. Four below the top gives 0.32, and a side
                    // face there gives 0.224.
                    float wet = soaked * (face == Direction.UP ? 1F : face == Direction.DOWN ? 0.35F : 0.7F);
                    float kind = face == Direction.UP ? 1F : face == Direction.DOWN ? 0F : 0.5F;
                    faces.add(new float[] {x, y, z, face.m_122411_(), wet, kind, cold[gx + gz * size] ? 1 : 0});
                }
            }
        }
        return faces;
    }

    /** Two crossed quads for each grass plant on top of a column. */
    private static List<float[]> buildGrass(ClientLevel level, int[] tops, boolean[] cold, boolean[] dry, int size,
                                            int origin, int reach) {
        List<float[]> blades = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int gz = 1; gz < size - 1; gz++) for (int gx = 1; gx < size - 1; gx++) {
            int dx = gx - origin, dz = gz - origin;
            if (dx * dx + dz * dz > reach * reach || dry[gx + gz * size]) continue;
            int x = anchorX + dx, z = anchorZ + dz;
            int y = tops[gx + gz * size];
            if (y < anchorY - WALL_BELOW || y > anchorY + WALL_ABOVE) continue;
            pos.m_122178_(x, y, z);
            BlockState state = level.m_8055_(pos);
            boolean tall = state.m_60713_(Blocks.f_50359_) || state.m_60713_(Blocks.f_50360_);
            if (!tall && !(state.m_60734_() instanceof TallGrassBlock)) continue;
            // The same offsets per position every build.
            long seed = Mth.m_14130_(x, 0, z);
            // Each nibble gives 0..15. (n/15 - 0.5) * 0.5 already spans -0.25..0.25, so the clamp
            // never cuts.
            float ox = x + Math.max(-0.25F, Math.min(0.25F, ((seed & 0xFL) / 15F - 0.5F) * 0.5F));
            // Short plants sink 0..0.2 into the ground. Tall ones sit at the bottom of their cell.
            float oy = tall ? y : y + (((seed >> 4) & 0xFL) / 15F - 1F) * 0.2F;
            float oz = z + Math.max(-0.25F, Math.min(0.25F, (((seed >> 8) & 0xFL) / 15F - 0.5F) * 0.5F));
            float height = tall ? 2F : 1F;
            float frost = cold[gx + gz * size] ? 1F : 0F;
            // The two blades cross the unit square along its diagonals.
            blades.add(new float[] {ox, oz, ox + 1F, oz + 1F, oy, height, frost});
            blades.add(new float[] {ox + 1F, oz, ox, oz + 1F, oy, height, frost});
        }
        return blades;
    }

    private static void blade(MeshWriter w, float[] f) {
        // The third vertex value marks frozen blades with 0.3 and others with 0.2, the same as
        // leaves.
        float red = f[6] > 0.5F ? 0.3F : 0.2F;
        float y0 = f[4] - anchorY;
        float y1 = y0 + f[5];
        float u0 = f[0] + f[1] * 0.61F;
        // The u range is the length of the diagonal, √2, so the texture is not stretched. The x +
        // 0.61z start shifts the texture from one plant to the next.
        float u1 = u0 + 1.41421F;
        w.vertex(f[0] - anchorX, y0, f[1] - anchorZ, u0, f[4], red, 1F, 0F, 0.5F);
        w.vertex(f[2] - anchorX, y0, f[3] - anchorZ, u1, f[4], red, 1F, 0F, 0.5F);
        w.vertex(f[2] - anchorX, y1, f[3] - anchorZ, u1, f[4] + f[5], red, 1F, 1F, 0.5F);
        w.vertex(f[0] - anchorX, y1, f[1] - anchorZ, u0, f[4] + f[5], red, 1F, 1F, 0.5F);
    }

    private static void leaf(MeshWriter w, float[] f) {
        int x = (int) f[0], y = (int) f[1], z = (int) f[2];
        Direction face = Direction.m_122376_((int) f[3]);
        float wet = f[4];
        float kind = f[5];
        float sx = face.m_122429_(), sy = face.m_122430_(), sz = face.m_122431_();
        // Slightly outside the block so the quad sits over the leaf face.
        float cx = x + 0.5F + sx * 0.512F;
        float cy = y + 0.5F + sy * 0.512F;
        float cz = z + 0.5F + sz * 0.512F;
        // The a and b axes are the two directions that lie in the face's plane.
        float[] a = face.m_122434_() == Direction.Axis.X ? new float[] {0, 0, 1} : new float[] {1, 0, 0};
        float[] b = face.m_122434_() == Direction.Axis.Y ? new float[] {0, 0, 1} : new float[] {0, 1, 0};
        for (int i = 0; i < 4; i++) {
            float ua = i == 1 || i == 2 ? 0.5F : -0.5F;
            float ub = i >= 2 ? 0.5F : -0.5F;
            float px = cx + a[0] * ua + b[0] * ub;
            float py = cy + a[1] * ua + b[1] * ub;
            float pz = cz + a[2] * ua + b[2] * ub;
            float u = a[0] != 0 ? px : pz;
            float v = b[1] != 0 ? py : pz;
            w.vertex(px - anchorX, py - anchorY, pz - anchorZ, u, v, f[6] > 0.5F ? 0.3F : 0.2F, wet, kind, 1F);
        }
    }

    // ---- Held water -------------------------------------------------------

    /** Held water per surface, keyed by column and height, carried between builds. */
    private static Map<Long, Float> heldWater = new HashMap<>();

    /**
     * How much water each open and covered surface holds, draining slowly
     * from what the last build remembered.
     */
    private static float[][] remember(Shelter shelter, int size, int origin, float elapsed) {
        float[][] held = {new float[size * size], new float[size * size]};
        Map<Long, Float> next = new HashMap<>(heldWater.size() + 64);
        // Elapsed is capped at 10 s, so one build drains at most 1/60.
        float drain = elapsed / COVERED_DRY_SECONDS;
        for (int gz = 0; gz < size; gz++) for (int gx = 0; gx < size; gx++) {
            int x = anchorX + gx - origin, z = anchorZ + gz - origin;
            for (int layer = 0; layer < 2; layer++) {
                float height = layer == 0 ? shelter.open(gx, gz) : shelter.covered(gx, gz);
                if (Float.isNaN(height)) continue;
                float reach = layer == 0 ? 1F : shelter.spill(gx, gz);
                long key = key(x, z, height);
                Float before = heldWater.get(key);
                // Held water never falls below what the surface reaches now. Open surfaces always
                // hold 1. For example, 0.9 remembered with 2 s elapsed and a spill of 0.3 gives
                // 0.8967.
                float value = Math.max(reach, before == null ? reach : before - drain);
                held[layer][gx + gz * size] = value;
                next.put(key, value);
            }
        }
        // Surfaces not seen in this build are dropped, so water held outside the area is
        // forgotten.
        heldWater = next;
        return held;
    }

    /**
     * Keys held water by column and surface height, so one column can remember an open and a
     * covered surface separately.
     */
    private static long key(int x, int z, float height) {
        long y = Math.round(height * 16F);
        // Packs x and z into 22 bits each and the height, in sixteenths, into the top 20 bits, so
        // the fields do not overlap. Masking keeps the low bits of negative values, so coordinates
        // wrap every 4,194,304 blocks. Two levels closer than half a sixteenth share a key: 64.5
        // and 64.52 both round to 1032.
        return (x & 0x3FFFFFL) | (z & 0x3FFFFFL) << 22 | (y & 0xFFFFFL) << 44;
    }

    /** Average held water of the cells around a corner at about this height. */
    private static float held(Shelter shelter, float[][] held, int x, int z, float height) {
        float sum = 0;
        int count = 0;
        int size = shelter.size();
        // Corner (x, z) is shared by the cells x-1..x and z-1..z. On the edge of the grid, fewer
        // cells are averaged.
        for (int dz = -1; dz <= 0; dz++) for (int dx = -1; dx <= 0; dx++) {
            int cx = x + dx, cz = z + dz;
            if (cx < 0 || cz < 0 || cx >= size || cz >= size) continue;
            float o = shelter.open(cx, cz), c = shelter.covered(cx, cz);
            // When a cell has both an open and a covered level within 0.3 of the height, the open
            // level wins.
            if (!Float.isNaN(o) && Math.abs(o - height) <= 0.3F) {
                sum += held[0][cx + cz * size];
                count++;
            } else if (!Float.isNaN(c) && Math.abs(c - height) <= 0.3F) {
                sum += held[1][cx + cz * size];
                count++;
            }
        }
        return count == 0 ? 0F : sum / count;
    }

    // ---- Reflection map -------------------------------------------------

    /** A map build in progress, carried across frames. */
    private static final class MapBuild {
        final ClientLevel level;
        final int x, y, z, edits;
        /**
         * 64 × 64 × 32 = 131072 cells, from MAP_BELOW under the anchor to 23 above it.
         */
        final int[] cells = new int[MAP_SIZE * MAP_SIZE * MAP_LAYERS];
        final BlockState[] states = new BlockState[cells.length];
        final int[] shapes = new int[cells.length];
        final long[] masks = new long[cells.length];
        /**
         * The per-state shape cache lives only as long as this build.
         */
        final Map<BlockState, long[]> shapeOf = new HashMap<>();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int row, layer;

        MapBuild(ClientLevel level, int x, int y, int z, int edits) {
            this.level = level;
            this.x = x;
            this.y = y;
            this.z = z;
            this.edits = edits;
        }
    }

    /**
     * Builds the voxel map around the mesh anchor, over several frames. Returns
     * whether there is a map for this frame.
     */
    public static boolean updateMap(long until) {
        // With reflections off the map is dropped. Without a mesh, the old map is kept.
        if (!SquallClient.config().blockReflections() || mesh == null) {
            if (!SquallClient.config().blockReflections()) {
                forgetMap();
            }
            return map != null;
        }
        long start = System.nanoTime();
        ClientLevel level = meshFor;
        // A build in progress is thrown away when the mesh anchor moves, because the map must
        // centre on the mesh.
        if (mapBuilding != null && (mapBuilding.level != level || mapBuilding.x != meshX
                || mapBuilding.y != meshY || mapBuilding.z != meshZ)) {
            mapBuilding = null;
        }
        // A new map is started only when the level, the anchor or the edit generation changes.
        if (mapBuilding == null && (map == null || mapFor != level
                || mapAnchorX != meshX || mapAnchorY != meshY || mapAnchorZ != meshZ
                || mapEdits != Edits.generation())) {
            mapBuilding = new MapBuild(level, meshX, meshY, meshZ, Edits.generation());
        }
        if (mapBuilding != null) {
            // Without any map for this level the build runs to the end at once.
            boolean fresh = map == null || mapFor != level;
            // Readers only ever see a complete map, because the fields are swapped together after
            // the last layer.
            if (continueMap(mapBuilding, fresh ? Long.MAX_VALUE : until)) {
                MapBuild b = mapBuilding;
                mapBuilding = null;
                map = b.cells;
                mapStates = b.states;
                mapShapes = b.shapes;
                mapMasks = b.masks;
                mapAnchorX = b.x;
                mapAnchorY = b.y;
                mapAnchorZ = b.z;
                mapFor = b.level;
                mapEdits = b.edits;
                mapGeneration++;
            }
            long took = System.nanoTime() - start;
            mapNanos += took;
            worstMapNanos = Math.max(worstMapNanos, took);
        }
        return map != null;
    }

    /** Drops the map and releases its pixels. */
    public static void forgetMap() {
        // Runs the release only when a map exists, so the pixels are not freed twice.
        if (map != null && mapRelease != null) {
            mapRelease.run();
        }
        mapBuilding = null;
        map = null;
        mapStates = null;
        mapShapes = null;
        mapMasks = null;
        mapFor = null;
    }

    /** Drops the mesh, the builds, the held water and the map. */
    public static void forget() {
        building = null;
        if (mesh != null) {
            RainPainter.retireLater(mesh);
            mesh = null;
        }
        quads = 0;
        meshFor = null;
        builtFor = null;
        heldWater = new HashMap<>();
        forgetMap();
    }

    /** Registers what frees the map pixels. */
    public static void onMapRelease(Runnable release) {
        mapRelease = release;
    }

    /**
     * The position relative to the mesh anchor packed into one number,
     * 1 and up within 15 blocks on every axis, 0 outside or without a map.
     */
    public static float mapShift(int x, int y, int z) {
        int dx = x - meshX, dy = y - meshY, dz = z - meshZ;
        if (map == null || Math.abs(dx) > 15 || Math.abs(dy) > 15 || Math.abs(dz) > 15) return 0F;
        // Each axis spans 31 values, -15..15, giving 1..29791, and 0 is left free for "no map".
        // The anchor block itself gives 1 + 15 + 465 + 14415 = 14896. All of these fit in a float
        // exactly.
        return 1 + (dx + 15) + 31 * (dy + 15) + 961 * (dz + 15);
    }

    /** The level the map shows; null means it shows nothing. */
    public static ClientLevel mapLevel() {
        return mapFor;
    }

    /** The anchor the map stands on. */
    public static int[] mapAnchor() {
        return new int[] {mapAnchorX, mapAnchorY, mapAnchorZ};
    }

    /** Continues a map build until the deadline; returns true when it is done. */
    private static boolean continueMap(MapBuild b, long until) {
        ClientLevel level = b.level;
        int bottom = b.y - MAP_BELOW;
        BlockPos.MutableBlockPos pos = b.pos;
        int[] cells = b.cells;
        int[] shapes = b.shapes;
        BlockState[] states = b.states;
        // First pass: colour, state and shape of every block, one row per step.
        while (b.row < MAP_SIZE) {
            int vz = b.row++;
            for (int vx = 0; vx < MAP_SIZE; vx++) {
                int x = b.x - MAP_REACH + vx;
                int z = b.z - MAP_REACH + vz;
                // Each column is read only from the heightmap down, and from no higher than the
                // top of the box. Overhangs above the heightmap are left out.
                int top = Math.min(level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1,
                        bottom + MAP_LAYERS - 1);
                for (int y = top; y >= bottom; y--) {
                    pos.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    // Counts as a fluid only where the collision shape is empty as well.
                    boolean fluid = !state.m_60819_().m_76178_()
                            && state.m_60812_(level, pos).m_83281_();
                    if (state.m_60795_() || !fluid && !state.m_204336_(BlockTags.f_13035_)
                            && state.m_60791_() == 0 && state.m_60812_(level, pos).m_83281_()) continue;
                    int rgb = state.m_284242_(level, pos).f_283871_;
                    int r = Math.max(1, (rgb >> 16) & 0xFF);
                    int g = Math.max(1, (rgb >> 8) & 0xFF);
                    int bl = Math.max(1, rgb & 0xFF);
                    int i = mapIndex(vx, y - bottom, vz);
                    // Every channel is at least 1, so a filled cell is never 0. The light pass and
                    // the lookups use 0 to mean an empty cell.
                    cells[i] = bl << 16 | g << 8 | r;
                    states[i] = state;
                    BlockPos at = pos.m_7949_();
                    // Shapes are cached per block state, so the first position read stands for
                    // every block of that state. Fluid shapes depend on height, so they are not
                    // cached.
                    long[] shape = fluid
                            ? fluidShape(state.m_60819_().m_76155_(level, at))
                            : b.shapeOf.computeIfAbsent(state, st -> safeShape(level, at, st));
                    shapes[i] = (int) shape[0];
                    b.masks[i] = shape[1];
                }
            }
            // The deadline is checked only after a whole row, so a row always finishes in the
            // frame it starts in.
            if (System.nanoTime() > until) return false;
        }
    // Second pass: the brightest sky and block light beside each block, one layer per step.
    int[][] sides = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    while (b.layer < MAP_LAYERS) {
            int vy = b.layer++;
            for (int vz = 0; vz < MAP_SIZE; vz++) {
            for (int vx = 0; vx < MAP_SIZE; vx++) {
                    int i = mapIndex(vx, vy, vz);
                    if (cells[i] == 0) continue;
                    int sky = 0, block = 0;
                    for (int[] side : sides) {
                        int nx = vx + side[0], ny = vy + side[1], nz = vz + side[2];
                        boolean inside = nx >= 0 && ny >= 0 && nz >= 0
                                && nx < MAP_SIZE && ny < MAP_LAYERS && nz < MAP_SIZE;
                        if (inside) {
                            // A full occluding neighbour hides this side.
                            int n = mapIndex(nx, ny, nz);
                            if (cells[n] != 0 && shapes[n] == 0 && states[n].m_60815_())
                                continue;
                        }
                        // Neighbours outside the box are still read from the level, so edge voxels
                        // get real light.
                        pos.m_122178_(b.x - MAP_REACH + nx, bottom + ny, b.z - MAP_REACH + nz);
                        sky = Math.max(sky, level.m_45517_(LightLayer.SKY, pos));
                        block = Math.max(block, level.m_45517_(LightLayer.BLOCK, pos));
                    }
                    // Sky light takes bits 28..31 and block light bits 24..27. For example, sky 15
                    // and block 3 give 0xF3000000, which is a negative int, so unpack with
                    // unsigned shifts.
                    cells[i] |= (sky << 4 | block) << 24;
                }
            }
            // When the last layer finishes, the call goes on to return true in the same frame.
            if (System.nanoTime() > until && b.layer < MAP_LAYERS) return false;
        }
        return true;
    }

    /** The shape a block shows in the map; fences are read in their unconnected form. */
    private static VoxelShape seenShape(ClientLevel level, BlockPos pos, BlockState state) {
        return state.m_60734_() instanceof FenceBlock
                ? state.m_60734_().m_49966_().m_60808_(level, pos)
                : state.m_60808_(level, pos);
    }

    /** Packs a block's shape for the map, falling back to a full block when the shape throws. */
    private static long[] safeShape(ClientLevel level, BlockPos pos, BlockState state) {
        try {
            return packShape(seenShape(level, pos, state));
        } catch (RuntimeException e) {
            badShape(state, e);
            // A shape that throws maps as a full block.
            return packShape(Shapes.m_83144_());
        }
    }

    /** Packs a fluid's height in the same bits as a block's box. */
    private static long[] fluidShape(float height) {
        int y1 = Math.max(1, Math.min(16, Math.round(height * 16F)));
        // Uses the same layout as a box: x and z run from 0 to 1, bit 24 is set, and y ends at
        // y1/16. Height 0.5 gives y1 8. A full-height fluid packs to 0, the same as a full block.
        // The lower limit of 1 keeps even a trace of fluid one sixteenth high.
        return y1 == 16 ? new long[] {0, 0} : new long[] {0x1F00000 | ((y1 - 1) << 4) << 8 | 0xF0, 0};
    }

    /**
     * Packs a shape as {packed box, mask}: zero for a full or empty block,
     * a 4x4x4 mask for shapes of several boxes, otherwise its bounding box in
     * sixteenths.
     */
    private static long[] packShape(VoxelShape shape) {
        if (shape.m_83281_()) return new long[] {0, 0};
        List<AABB> boxes = shape.m_83299_();
        AABB whole = shape.m_83215_();
        if (boxes.size() > 1) {
            long mask = 0;
            double[] filled = new double[64];
            for (int sy = 0; sy < 4; sy++) for (int sz = 0; sz < 4; sz++) for (int sx = 0; sx < 4; sx++) {
                for (AABB box : boxes) filled[sx + sz * 4 + sy * 16] += overlap(box, sx, sy, sz);
                // A sub-cell holds 1/64 = 0.015625 of the block, and 0.00625 is 40% of that. Boxes
                // are summed, so two boxes that each fill 20% of a cell together mark it.
                if (filled[sx + sz * 4 + sy * 16] >= 0.0125 * 0.5) mask |= 1L << (sx + sz * 4 + sy * 16);
            }
            // A box that got no cell of its own still marks the cells it fills most.
            for (AABB box : boxes) {
                double most = 0;
                boolean shown = false;
                for (int c = 0; c < 64; c++) {
                    // Index c decodes as x = c & 3, z = (c >> 2) & 3 and y = c >> 4, matching the
                    // mask layout.
                    double o = overlap(box, c & 3, c >> 4, (c >> 2) & 3);
                    most = Math.max(most, o);
                    shown |= o > 0 && ((mask >>> c) & 1) != 0;
                }
                if (shown || most <= 0) continue;
                for (int c = 0; c < 64; c++)
                    if (overlap(box, c & 3, c >> 4, (c >> 2) & 3) >= most * 0.5) mask |= 1L << c;
            }
            // All 64 bits set means the boxes fill the block, and that packs the same as a full
            // block.
            if (mask == -1L) return new long[] {0, 0};
            // Bit 25 marks that the 4x4x4 mask is valid. A mask that stays 0 falls back to the
            // bounding box below.
            if (mask != 0) return new long[] {(1 << 25), mask};
        }
        int x0 = sixteenth(whole.f_82288_), y0 = sixteenth(whole.f_82289_), z0 = sixteenth(whole.f_82290_);
        // Every extent is at least one sixteenth, so a thin shape never packs to zero width.
        int x1 = Math.max(x0 + 1, sixteenth(whole.f_82291_));
        int y1 = Math.max(y0 + 1, sixteenth(whole.f_82292_));
        int z1 = Math.max(z0 + 1, sixteenth(whole.f_82293_));
        if (x0 == 0 && y0 == 0 && z0 == 0 && x1 == 16 && y1 == 16 && z1 == 16) {
            return new long[] {0, 0};
        }
        // Bit 24 marks a single box. X, y and z each use one byte, with the start sixteenth in the
        // low nibble and end-1 in the high nibble. A bottom slab packs to y0 0 and y1-1 7.
        return new long[] {(1 << 24) | (z0 | (z1 - 1) << 4) << 16
                | (y0 | (y1 - 1) << 4) << 8 | (x0 | (x1 - 1) << 4), 0};
    }

    /** Clipped overlap of one box with one 4x4x4 sub-cell of the unit block. */
    private static double overlap(AABB box, int sx, int sy, int sz) {
        double dx = Math.min(box.f_82291_, (sx + 1) / 4.0) - Math.max(box.f_82288_, sx / 4.0);
        double dy = Math.min(box.f_82292_, (sy + 1) / 4.0) - Math.max(box.f_82289_, sy / 4.0);
        double dz = Math.min(box.f_82293_, (sz + 1) / 4.0) - Math.max(box.f_82290_, sz / 4.0);
        return dx > 0 && dy > 0 && dz > 0 ? dx * dy * dz : 0;
    }

    private static int sixteenth(double v) {
        // Rounds to the nearest sixteenth and clamps to 0..16.
        return Math.max(0, Math.min(16, (int) Math.round(v * 16)));
    }

    private static int mapIndex(int vx, int vy, int vz) {
        // X changes fastest, then z, then y: 64 * 64 voxels per layer and 131072 voxels in all.
        return vx + (vz + vy * MAP_SIZE) * MAP_SIZE;
    }
}
