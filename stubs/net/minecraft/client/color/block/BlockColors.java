// Stand-in for Minecraft 1.20.1's net.minecraft.client.color.block.BlockColors: only what Squall and its example call.
package net.minecraft.client.color.block;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The tint colours of blocks that take one; no stand-in block takes one (the game tints grass and leaves). */
public class BlockColors {
    public boolean tinted(Block block) {
        return false;
    }

    /** The tint as 0xRRGGBB, or -1 for a block without one. The game takes any level view. */
    public int m_92577_(BlockState state, ClientLevel level, BlockPos pos, int tintIndex) {
        return -1;
    }
}
