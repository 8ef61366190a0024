// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.Heightmap: only what Squall and its example call.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Column heights; the level works them out from its blocks. */
public final class Heightmap {
    public enum Types {
        /** The highest block that stops movement or holds a fluid. */
        MOTION_BLOCKING;

        public boolean counts(BlockState state, BlockGetter level, BlockPos pos) {
            return !state.m_60812_(level, pos).m_83281_() || !state.m_60819_().m_76178_();
        }
    }
}
