// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.AbstractTexture: only what Squall and its example call.
package net.minecraft.client.renderer.texture;

/** A GL texture known to the game; the host makes it and sets its id (-1 until then). */
public class AbstractTexture {
    protected int id = -1;

    public int m_117963_() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
