/*
 * Gives mod code read access to a private LightTexture field.
 */
package dev.squall.mixin;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the lightmap's texture. */
@Mixin(LightTexture.class)
public interface LightmapAccessor {

    /**
     * Cast a LightTexture to this interface to call it.
     */
    @Accessor("lightTexture")
    DynamicTexture squall$texture();
}
