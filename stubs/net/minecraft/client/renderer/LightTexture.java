// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LightTexture: only what Squall and its example call.
package net.minecraft.client.renderer;

import dev.squall.mixin.LightmapAccessor;

import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * The lightmap. Mixins are not applied here, so this class implements Squall's LightmapAccessor
 * itself, as the applied accessor mixin would: squall$texture returns the lightTexture field. The
 * host sets that texture's GL id through the accessor too.
 */
public class LightTexture implements LightmapAccessor {
    private final DynamicTexture lightTexture = new DynamicTexture();

    @Override
    public DynamicTexture squall$texture() {
        return lightTexture;
    }
}
