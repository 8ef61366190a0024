// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.model.BakedQuad: only what Squall and its example call.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** One quad of a baked model: four vertices in the block vertex layout, its side and sprite. */
public class BakedQuad {
    private final int[] vertices;
    private final int tintIndex;
    private final Direction direction;
    private final TextureAtlasSprite sprite;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
    }

    public int[] m_111303_() {
        return vertices;
    }

    public Direction m_111306_() {
        return direction;
    }

    public TextureAtlasSprite m_173410_() {
        return sprite;
    }

    public boolean m_111304_() {
        return tintIndex != -1;
    }
}
