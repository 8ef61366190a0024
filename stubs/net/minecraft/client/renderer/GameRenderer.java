// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer: only what Squall and its example call.
package net.minecraft.client.renderer;

/** The game renderer; Squall reaches the lightmap through it. */
public class GameRenderer {
    private final LightTexture lightTexture = new LightTexture();

    public LightTexture m_109154_() {
        return lightTexture;
    }
}
