// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.BlockModelShaper: only what Squall and its example call.
package net.minecraft.client.renderer.block;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The baked model of each block state, baked once and kept: every block is a plain full cube
 * with one sprite of the block atlas on all six sides (air has no quads). A block with a tint
 * colour gets tinted quads.
 */
public class BlockModelShaper {
    private final TextureAtlas atlas;
    private final BlockColors colors;
    private final Map<BlockState, BakedModel> models = new HashMap<>();

    public BlockModelShaper(TextureAtlas atlas, BlockColors colors) {
        this.atlas = atlas;
        this.colors = colors;
    }

    public BakedModel getBlockModel(BlockState state) {
        return models.computeIfAbsent(state, this::bake);
    }

    /** The sprite of the state's block-break particles. */
    public TextureAtlasSprite m_110882_(BlockState state) {
        return getBlockModel(state).getParticleIcon();
    }

    private BakedModel bake(BlockState state) {
        TextureAtlasSprite sprite = atlas.sprite(state.m_60734_());
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        if (!state.m_60795_()) {
            int tint = colors.tinted(state.m_60734_()) ? 0 : -1;
            for (Direction side : Direction.values()) {
                culled.put(side, List.of(new BakedQuad(vertices(side, sprite), tint, side, sprite)));
            }
        }
        return new BakedModel(culled, List.of(), sprite);
    }

    /**
     * Four vertices of eight ints, the block layout: position (3 floats), colour (4 bytes), texture
     * UV (2 floats), lightmap UV (2 shorts), normal (3 bytes and padding). The sprite is laid on
     * the face by position, as the game's default face UVs are.
     */
    private static int[] vertices(Direction side, TextureAtlasSprite sprite) {
        // Corners counter-clockwise seen from outside, x y z each.
        int[] corners = switch (side) {
            case DOWN -> new int[] {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1};
            case UP -> new int[] {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0};
            case NORTH -> new int[] {1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0};
            case SOUTH -> new int[] {0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1};
            case WEST -> new int[] {0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1};
            case EAST -> new int[] {1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0};
        };
        int normal = (side.m_122429_() * 127 & 0xFF) | (side.m_122430_() * 127 & 0xFF) << 8
            | (side.m_122431_() * 127 & 0xFF) << 16;
        int[] out = new int[32];
        for (int v = 0; v < 4; v++) {
            float x = corners[v * 3];
            float y = corners[v * 3 + 1];
            float z = corners[v * 3 + 2];
            float[] uv = switch (side) {
                case DOWN -> new float[] {x, 1 - z};
                case UP -> new float[] {x, z};
                case NORTH -> new float[] {1 - x, 1 - y};
                case SOUTH -> new float[] {x, 1 - y};
                case WEST -> new float[] {z, 1 - y};
                case EAST -> new float[] {1 - z, 1 - y};
            };
            int o = v * 8;
            out[o] = Float.floatToRawIntBits(x);
            out[o + 1] = Float.floatToRawIntBits(y);
            out[o + 2] = Float.floatToRawIntBits(z);
            out[o + 3] = -1; // white, opaque
            out[o + 4] = Float.floatToRawIntBits(sprite.m_118409_() + uv[0] * (sprite.m_118410_() - sprite.m_118409_()));
            out[o + 5] = Float.floatToRawIntBits(sprite.m_118411_() + uv[1] * (sprite.m_118412_() - sprite.m_118411_()));
            out[o + 6] = 0; // lightmap UV, filled when the chunk is built
            out[o + 7] = normal;
        }
        return out;
    }
}
