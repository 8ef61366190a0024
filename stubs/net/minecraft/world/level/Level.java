// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level: only what Squall and its example call.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * A world: blocks by position (air elsewhere), column heights and light worked out from them,
 * biomes by column, weather, time, entities and the particles added. The host builds and steers
 * it through the plainly named members.
 */
public abstract class Level implements BlockGetter {
    /** The lowest block height; an empty column's height. */
    public static final int MIN_Y = -64;

    private static final Direction[] AROUND = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    private final Map<Long, BlockState> blocks = new HashMap<>();
    /** Per column (packed at y 0): the lowest and highest y holding a block. */
    private final Map<Long, int[]> columns = new HashMap<>();
    /** Motion-blocking heights, worked out on demand and dropped when the column changes. */
    private final Map<Long, Integer> heights = new HashMap<>();
    /** Light, worked out on demand and dropped on any change. */
    private Light light;

    private Holder<Biome> biome = Holder.direct(new Biome(true, 0.8F));
    private final List<Region> regions = new ArrayList<>();

    private float rain;
    private float thunder;
    private long dayTime;
    private long gameTime;

    protected final List<Entity> entities = new ArrayList<>();
    /** Every particle added, oldest first. */
    public final List<Particle> particles = new ArrayList<>();

    public record Particle(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
    }

    private record Region(int x0, int z0, int x1, int z1, Holder<Biome> biome) {
    }

    // ---- Blocks

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state == null ? Blocks.AIR.m_49966_() : state;
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** Places a state, then fits it and its side neighbours to each other (panes, fences). */
    public void setBlock(BlockPos pos, BlockState state) {
        put(pos, state);
        fit(pos);
        for (Direction side : AROUND) {
            fit(pos.m_121945_(side));
        }
    }

    /** Sets every block in the box, corners included. */
    public void fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                    setBlock(new BlockPos(x, y, z), state);
                }
            }
        }
    }

    private void fit(BlockPos pos) {
        BlockState state = m_8055_(pos);
        BlockState fitted = state.m_60734_().fit(state, this, pos);
        if (fitted != state) {
            put(pos, fitted);
        }
    }

    private void put(BlockPos pos, BlockState state) {
        long column = BlockPos.m_121882_(pos.m_123341_(), 0, pos.m_123343_());
        if (state.m_60795_()) {
            blocks.remove(pos.asLong());
        } else {
            blocks.put(pos.asLong(), state);
            int[] span = columns.computeIfAbsent(column, k -> new int[] {pos.m_123342_(), pos.m_123342_()});
            span[0] = Math.min(span[0], pos.m_123342_());
            span[1] = Math.max(span[1], pos.m_123342_());
        }
        heights.remove(column);
        light = null;
    }

    /** One above the highest block that counts for the type; MIN_Y for an empty column. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return heights.computeIfAbsent(BlockPos.m_121882_(x, 0, z), column -> {
            int[] span = columns.get(column);
            if (span != null) {
                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                for (int y = span[1]; y >= span[0]; y--) {
                    if (type.counts(m_8055_(pos.m_122178_(x, y, z)), this, pos)) {
                        return y + 1;
                    }
                }
            }
            return MIN_Y;
        });
    }

    // ---- Light

    /** Whether nothing above the position takes away any sky light. */
    public boolean m_45527_(BlockPos pos) {
        int[] span = columns.get(BlockPos.m_121882_(pos.m_123341_(), 0, pos.m_123343_()));
        if (span == null) {
            return true;
        }
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = pos.m_123342_() + 1; y <= span[1]; y++) {
            if (m_8055_(at.m_122178_(pos.m_123341_(), y, pos.m_123343_())).m_60734_().opacity() > 0) {
                return false;
            }
        }
        return true;
    }

    /** Sky or block light at the position, 0..15. */
    public int m_45517_(LightLayer layer, BlockPos pos) {
        if (light == null) {
            light = new Light();
        }
        return light.at(layer, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /**
     * Light over the box around every block, 15 blocks wider on each side. Sky light falls straight
     * down from above, less what each block takes away; both kinds then spread one step at a time,
     * losing at least 1 a step. Outside the box the sky is open and no block light reaches.
     */
    private final class Light {
        private int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        private int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        private final byte[] sky;
        private final byte[] block;
        private final int w;
        private final int d;

        Light() {
            for (Map.Entry<Long, int[]> e : columns.entrySet()) {
                x0 = Math.min(x0, BlockPos.m_121983_(e.getKey()) - 15);
                x1 = Math.max(x1, BlockPos.m_121983_(e.getKey()) + 15);
                z0 = Math.min(z0, BlockPos.m_122015_(e.getKey()) - 15);
                z1 = Math.max(z1, BlockPos.m_122015_(e.getKey()) + 15);
                y0 = Math.min(y0, e.getValue()[0] - 15);
                y1 = Math.max(y1, e.getValue()[1] + 15);
            }
            // With no blocks at all the box is empty and every position lies outside it.
            w = columns.isEmpty() ? 0 : x1 - x0 + 1;
            d = columns.isEmpty() ? 0 : z1 - z0 + 1;
            int n = columns.isEmpty() ? 0 : w * d * (y1 - y0 + 1);
            sky = new byte[n];
            block = new byte[n];
            byte[] opacity = new byte[n];
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    int level = 15;
                    for (int y = y1; y >= y0; y--) {
                        BlockState state = m_8055_(pos.m_122178_(x, y, z));
                        int i = index(x, y, z);
                        opacity[i] = (byte) state.m_60734_().opacity();
                        level = Math.max(0, level - opacity[i]);
                        sky[i] = (byte) level;
                        block[i] = (byte) state.m_60791_();
                    }
                }
            }
            spread(sky, opacity);
            spread(block, opacity);
        }

        private int index(int x, int y, int z) {
            return ((y - y0) * d + (z - z0)) * w + (x - x0);
        }

        /** Brightest first, so each level is passed on once all light that strong is known. */
        private void spread(byte[] light, byte[] opacity) {
            int[][] steps = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
            for (int level = 15; level > 1; level--) {
                for (int y = y0; y <= y1; y++) {
                    for (int z = z0; z <= z1; z++) {
                        for (int x = x0; x <= x1; x++) {
                            if (light[index(x, y, z)] != level) continue;
                            for (int[] s : steps) {
                                int nx = x + s[0], ny = y + s[1], nz = z + s[2];
                                if (nx < x0 || nx > x1 || ny < y0 || ny > y1 || nz < z0 || nz > z1) continue;
                                int j = index(nx, ny, nz);
                                int v = level - Math.max(1, opacity[j]);
                                if (v > light[j]) light[j] = (byte) v;
                            }
                        }
                    }
                }
            }
        }

        int at(LightLayer layer, int x, int y, int z) {
            if (x < x0 || x > x1 || z < z0 || z > z1 || y > y1) {
                return layer == LightLayer.SKY ? 15 : 0;
            }
            if (y < y0) {
                return 0;
            }
            return (layer == LightLayer.SKY ? sky : block)[index(x, y, z)];
        }
    }

    // ---- Biomes

    public Holder<Biome> m_204166_(BlockPos pos) {
        for (int i = regions.size() - 1; i >= 0; i--) {
            Region r = regions.get(i);
            if (pos.m_123341_() >= r.x0 && pos.m_123341_() <= r.x1 && pos.m_123343_() >= r.z0 && pos.m_123343_() <= r.z1) {
                return r.biome;
            }
        }
        return biome;
    }

    /** The biome wherever no region says otherwise. */
    public void setBiome(Biome biome) {
        this.biome = Holder.direct(biome);
    }

    /** The biome over the columns from (x0, z0) to (x1, z1); later regions win. */
    public void setBiome(int x0, int z0, int x1, int z1, Biome biome) {
        regions.add(new Region(Math.min(x0, x1), Math.min(z0, z1), Math.max(x0, x1), Math.max(z0, z1), Holder.direct(biome)));
    }

    // ---- Weather and time

    public float m_46722_(float partialTick) {
        return rain;
    }

    public float m_46661_(float partialTick) {
        return thunder;
    }

    /** Raining once the rain level passes 0.2. */
    public boolean m_46471_() {
        return rain > 0.2F;
    }

    public void setRain(float rain) {
        this.rain = rain;
    }

    public void setThunder(float thunder) {
        this.thunder = thunder;
    }

    /** The time of day in ticks (0 is sunrise, 12000 dusk); it keeps counting past one day. */
    public long m_46468_() {
        return dayTime;
    }

    public long m_46467_() {
        return gameTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    // ---- Entities and particles

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
        entity.setRemoved();
    }

    /** The entities of that class whose boxes meet the box and pass the filter. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && e.m_20191_().intersects(box) && filter.test(type.cast(e))) {
                found.add(type.cast(e));
            }
        }
        return found;
    }

    public void m_7106_(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new Particle(type, x, y, z, dx, dy, dz));
    }
}
