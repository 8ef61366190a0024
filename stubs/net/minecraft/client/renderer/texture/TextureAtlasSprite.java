// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureAtlasSprite: only what Squall and its example call.
package net.minecraft.client.renderer.texture;

/** A sprite's rectangle in its atlas, in 0..1 texture coordinates. */
public class TextureAtlasSprite {
    private final float u0;
    private final float v0;
    private final float u1;
    private final float v1;

    public TextureAtlasSprite(float u0, float v0, float u1, float v1) {
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public float m_118409_() {
        return u0;
    }

    public float m_118410_() {
        return u1;
    }

    public float m_118411_() {
        return v0;
    }

    public float m_118412_() {
        return v1;
    }
}
