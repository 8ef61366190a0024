// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockGetter: only what Squall and its example call.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Somewhere blocks can be read. */
public interface BlockGetter {
    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);
}
