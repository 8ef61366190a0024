// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.DynamicTexture: only what Squall and its example call.
package net.minecraft.client.renderer.texture;

/** A texture the game fills from memory (the lightmap is one). */
public class DynamicTexture extends AbstractTexture {
}
