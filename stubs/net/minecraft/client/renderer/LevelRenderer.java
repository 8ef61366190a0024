// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LevelRenderer: only what Squall and its example call.
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

/** The level renderer: the packed light colour it reads. */
public class LevelRenderer {
    /**
     * Sky and block light at a position, packed as sky << 20 | block << 4. The game takes any
     * level view; the stand-in's is its ClientLevel.
     */
    public static int m_109541_(ClientLevel level, BlockPos pos) {
        return level.m_45517_(LightLayer.SKY, pos) << 20 | level.m_45517_(LightLayer.BLOCK, pos) << 4;
    }
}
