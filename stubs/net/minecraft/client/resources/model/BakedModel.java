// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.BakedModel: only what Squall and its example call.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block model baked to quads, by the side that culls them (a null side holds the quads no side
 * culls), and its particle sprite. An interface in the game; one plain class here.
 */
public class BakedModel {
    private final Map<Direction, List<BakedQuad>> culled;
    private final List<BakedQuad> unculled;
    private final TextureAtlasSprite particle;

    public BakedModel(Map<Direction, List<BakedQuad>> culled, List<BakedQuad> unculled, TextureAtlasSprite particle) {
        this.culled = culled;
        this.unculled = unculled;
        this.particle = particle;
    }

    public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
        return side == null ? unculled : culled.getOrDefault(side, List.of());
    }

    public TextureAtlasSprite getParticleIcon() {
        return particle;
    }
}
