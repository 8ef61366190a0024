// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.BlockRenderDispatcher: only what Squall and its example call.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

/** The block renderer; Squall reads block models through it. */
public class BlockRenderDispatcher {
    private final BlockModelShaper shaper;

    public BlockRenderDispatcher(TextureAtlas atlas, BlockColors colors) {
        this.shaper = new BlockModelShaper(atlas, colors);
    }

    public BlockModelShaper m_110907_() {
        return shaper;
    }

    public BakedModel m_110910_(BlockState state) {
        return shaper.getBlockModel(state);
    }
}
