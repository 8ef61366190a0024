// Stand-in for Minecraft 1.20.1's net.minecraft.client.color.block.BlockColors: only what Squall and its example call.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The tint colours of blocks that take one (grass, leaves); the host registers them. */
public class BlockColors {
    private final Map<Block, Integer> colors = new HashMap<>();

    public void register(int rgb, Block... blocks) {
        for (Block block : blocks) {
            colors.put(block, rgb);
        }
    }

    public boolean tinted(Block block) {
        return colors.containsKey(block);
    }

    /** The tint as 0xRRGGBB, or -1 for a block without one. The game takes any level view. */
    public int m_92577_(BlockState state, ClientLevel level, BlockPos pos, int tintIndex) {
        return colors.getOrDefault(state.m_60734_(), -1);
    }
}
