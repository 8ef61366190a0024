// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureManager: only what Squall and its example call.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The textures by name. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation name, AbstractTexture texture) {
        textures.put(name, texture);
    }

    /** The texture of that name; an unknown name gets a new texture, as the game does. */
    public AbstractTexture m_118506_(ResourceLocation name) {
        return textures.computeIfAbsent(name, n -> new AbstractTexture());
    }
}
