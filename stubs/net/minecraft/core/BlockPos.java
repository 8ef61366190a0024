// Stand-in for Minecraft 1.20.1's net.minecraft.core.BlockPos: only what Squall and its example call.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** A block position; {@link MutableBlockPos} is the reusable kind. */
public class BlockPos {
    // Packed longs hold x in the top 26 bits, z in the next 26 and y in the low 12.
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }

    /** The block holding the point. */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos m_274446_(Vec3 at) {
        return m_274561_(at.f_82479_, at.f_82480_, at.f_82481_);
    }

    public static long m_121882_(int x, int y, int z) {
        return ((long) x & (1L << XZ_BITS) - 1) << (XZ_BITS + Y_BITS)
                | ((long) z & (1L << XZ_BITS) - 1) << Y_BITS
                | ((long) y & (1L << Y_BITS) - 1);
    }

    public static int m_121983_(long packed) {
        return (int) (packed >> (XZ_BITS + Y_BITS));
    }

    public static int m_122008_(long packed) {
        return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    public static int m_122015_(long packed) {
        return (int) (packed << XZ_BITS >> (64 - XZ_BITS));
    }

    public long asLong() {
        return m_121882_(x, y, z);
    }

    public BlockPos m_121945_(Direction side) {
        return m_5484_(side, 1);
    }

    public BlockPos m_5484_(Direction side, int n) {
        return new BlockPos(x + side.m_122429_() * n, y + side.m_122430_() * n, z + side.m_122431_() * n);
    }

    public BlockPos m_7494_() {
        return m_121945_(Direction.UP);
    }

    public BlockPos m_7495_() {
        return m_121945_(Direction.DOWN);
    }

    /** This position as one that never changes. */
    public BlockPos m_7949_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(asLong());
    }

    /** A position that can be moved in place. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos m_122173_(Direction side) {
            return m_122178_(x + side.m_122429_(), y + side.m_122430_(), z + side.m_122431_());
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(x, y, z);
        }
    }
}
