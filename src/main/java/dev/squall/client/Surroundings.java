package dev.squall.client;

import dev.squall.core.Storm;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * How much cover is over and around the player, and what the rained-on ground nearby is made of.
 * Sampled at several points around the player and eased over time.
 */
public final class Surroundings {

    /** A grid of points around the player, two blocks apart, diagonals included. */
    private static final int[][] SPOTS = {{0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}, {2, 2}, {-2, -2}, {2, -2}, {-2, 2}};

    private Surroundings() {}

    /** Radii of the sampling rings around the player. */
    private static final int[] RINGS = {3, 6, 10, 15};

    /**
     * Weight of each ring in RINGS, by index, so both arrays must stay the same length; nearer
     * rings count more.
     */
    private static final float[] RING_WEIGHT = {1.0F, 0.8F, 0.55F, 0.35F};

    /**
     * Points per ring, 30 degrees apart.
     */
    private static final int RING_SPOTS = 12;

    /** Surface samples further than this from head height are ignored. */
    private static final int HEARD_HEIGHT = 20;

    /** The four side directions and the diagonals between them. */
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, -1}, {1, -1}, {-1, 1}};

    /** How far up the roof check looks. */
    private static final int ROOF_REACH = 14;

    /**
     * Blocks checked outward along each side direction; anything further away does not close that
     * side.
     */
    private static final int WALL_REACH = 5;

    private static final float EASE = 0.12F;

    /** 0 = nothing solid overhead, 1 = solid cover over every sampled spot. */
    public static float roof;

    /** Fraction of sampled spots covered by leaves. */
    public static float leaves;

    /** 0 = nothing in any side, 1 = walls close on all of them. */
    public static float walls;

    /** Weighted fraction of rained-on ground around that is water. */
    public static float water;

    /** Weighted fraction of rained-on ground around that is leaves. */
    public static float foliage;

    /** Weighted fraction of rained-on ground around that is dirt or stone. */
    public static float hard;

    /** Weighted fraction of sampled points around the player where rain falls. */
    public static float rainy;

    /** 1 when open sky is close above, easing to 0 as it gets further away. */
    public static float open;

    /** Overhead cover times how closed-in the sides are. */
    public static float indoor() {
        // Both parts must be high: a roof with open sides, or walls with no roof, gives a low
        // value.
        return roof * walls;
    }

    /** Clears every value to 0. */
    public static void reset() {
        roof = 0.0F;
        leaves = 0.0F;
        walls = 0.0F;
        water = 0.0F;
        foliage = 0.0F;
        hard = 0.0F;
        rainy = 0.0F;
        open = 0.0F;
    }

    /** Whether the biome here has precipitation and a climate value of at least 0.15. */
    public static boolean rainFalls(ClientLevel level, BlockPos pos) {
        Biome biome = level.m_204166_(pos).m_203334_();
        return biome.m_264473_() && biome.m_47554_() >= 0.15F;
    }

    /** Distance to the sky below which a spot counts as fully open. */
    private static final float NEAR_SKY = 6.0F;

    /** Distance to the sky at which openness has fully faded. */
    private static final float FADED = 18.0F;

    /** Samples once a tick and eases the result, so nothing pops when a roof forms or opens. */
    public static void tick(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        // Without a level or player every value drops straight to 0 instead of easing.
        if (level == null || mc.f_91074_ == null) {
            reset();
            return;
        }
        Vec3 eye = mc.f_91074_.m_146892_();
        BlockPos head = BlockPos.m_274446_(eye);

        int over = 0;
        int foliageOver = 0;
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        for (int[] off : SPOTS) {
            // A spot counts toward either solid cover or leaves, never both, so the roof and
            // leaves targets add up to at most 1.
            switch (cover(level, scratch, head.m_123341_() + off[0], head.m_123342_(), head.m_123343_() + off[1])) {
                case 1 -> over++;
                case 2 -> foliageOver++;
                default -> {}
            }
        }

        int closed = 0;
        for (int[] dir : SIDES) {
            for (int d = 1; d <= WALL_REACH; d++) {
                scratch.m_122178_(head.m_123341_() + dir[0] * d, head.m_123342_(), head.m_123343_() + dir[1] * d);
                BlockState state = level.m_8055_(scratch);
                // The first block along a direction that passes these checks closes that side, and
                // the break counts each direction once; 6 closed of 8 gives a target of 0.75.
                if (!state.m_60795_() && !state.m_60812_(level, scratch).m_83281_()
                        && !state.m_204336_(BlockTags.f_13035_)) {
                    closed++;
                    break;
                }
            }
        }

        roof = Storm.ease(roof, (float) over / SPOTS.length, EASE);
        leaves = Storm.ease(leaves, (float) foliageOver / SPOTS.length, EASE);
        walls = Storm.ease(walls, (float) closed / SIDES.length, EASE);

        // Nearest open sky, measured as height above the head plus half the horizontal distance.
        float nearestSky = Float.MAX_VALUE;
        // The player's own position counts twice toward the rain fraction.
        float rainWeight = 2.0F * (rainFalls(level, head) ? 1.0F : 0.0F);
        // Starts at 2 to match the double weight of the player's own spot; after the 24 ring
        // points it reaches 26.
        float spotWeight = 2.0F;
        for (int[] off : SPOTS) {
            // The grid is spread twice as wide here, four blocks apart.
            int x = head.m_123341_() + off[0] * 2;
            int z = head.m_123343_() + off[1] * 2;
            int sky = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Real horizontal distance of the widened offset: {2, 2} gives sqrt(8) * 2, about
            // 5.66, adding 2.83 for that spot.
            float reach = (float) Math.sqrt(off[0] * off[0] + off[1] * off[1]) * 2.0F;
            // Sky at or below head height counts as 0; the center spot adds no horizontal
            // distance.
            nearestSky = Math.min(nearestSky, Math.max(0, sky - head.m_123342_()) + reach * 0.5F);
        }

        // Ground types around the player, weighted per ring.
        float[] heard = new float[4];
        float heardAll = 0.0F;
        for (int r = 0; r < RINGS.length; r++) {
            for (int i = 0; i < RING_SPOTS; i++) {
                // Alternate rings are offset by half a step.
                double angle = (i + 0.5 * (r & 1)) * Math.PI * 2.0 / RING_SPOTS;
                int x = head.m_123341_() + (int) Math.round(Math.cos(angle) * RINGS[r]);
                int z = head.m_123343_() + (int) Math.round(Math.sin(angle) * RINGS[r]);

                // surface returns 0 to 3, used as the index; index 0 still adds to heardAll, so
                // water, foliage and hard together target at most 1.
                heard[surface(level, scratch, x, z, head.m_123342_())] += RING_WEIGHT[r];
                // Always about 12 * 2.7 = 32.4, so the divisions below never see zero.
                heardAll += RING_WEIGHT[r];

                if (r < 2) {
                    // The two nearest rings also feed the sky distance and the rain fraction.
                    int sky = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                    nearestSky = Math.min(nearestSky, Math.max(0, sky - head.m_123342_()) + RINGS[r] * 0.5F);
                    rainWeight += rainFalls(level, scratch.m_122178_(x, head.m_123342_(), z)) ? 1.0F : 0.0F;
                    spotWeight += 1.0F;
                }
            }
        }
        water = Storm.ease(water, heard[1] / heardAll, EASE);
        foliage = Storm.ease(foliage, heard[2] / heardAll, EASE);
        hard = Storm.ease(hard, heard[3] / heardAll, EASE);
        rainy = Storm.ease(rainy, rainWeight / spotWeight, EASE);

        float farSky = Math.max(0.0F, Math.min(1.0F, (nearestSky - NEAR_SKY) / (FADED - NEAR_SKY)));
        // Inverted smoothstep: nearestSky 12 gives farSky 0.5 and clear 0.5; 6 or less gives 1,
        // and 18 or more gives 0.
        float clear = 1.0F - farSky * farSky * (3.0F - 2.0F * farSky);
        open = Storm.ease(open, clear, EASE);
    }

    /**
     * Classifies the rained-on top block at x, z: 0 for none or other, 1 for water, 2 for leaves,
     * 3 for dirt or stone.
     */
    private static int surface(ClientLevel level, BlockPos.MutableBlockPos scratch, int x, int z, int y) {
        // One below the heightmap value, so it is the top block itself rather than the space above
        // it.
        int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        // Surfaces far above or below head height are ignored.
        if (Math.abs(ground - y) > HEARD_HEIGHT) return 0;
        scratch.m_122178_(x, ground, z);
        if (!rainFalls(level, scratch)) return 0;
        BlockState floor = level.m_8055_(scratch);
        // The fluid is checked first, so a block holding it counts as 1 even if it also carries a
        // tag tested below.
        if (floor.m_60819_().m_205070_(FluidTags.f_13131_)) return 1;
        return floor.m_204336_(BlockTags.f_13035_) ? 2
                : (floor.m_204336_(BlockTags.f_144282_) || floor.m_204336_(BlockTags.f_144280_) ? 3 : 0);
    }

    /** What is over one point: 0 nothing, 1 solid cover or fluid, 2 leaves. */
    private static int cover(ClientLevel level, BlockPos.MutableBlockPos scratch, int lx, int y, int lz) {
        // The first block within ROOF_REACH above the head that is not skipped decides; the tag
        // check runs before the collision test.
        for (int up = 1; up <= ROOF_REACH; up++) {
            scratch.m_122178_(lx, y + up, lz);
            BlockState state = level.m_8055_(scratch);
            if (state.m_60795_()) continue;
            if (state.m_204336_(BlockTags.f_13035_)) return 2;
            // Blocks with no collision shape and no fluid do not count as cover.
            if (state.m_60812_(level, scratch).m_83281_() && state.m_60819_().m_76178_()) continue;
            return 1;
        }
        return 0;
    }
}
