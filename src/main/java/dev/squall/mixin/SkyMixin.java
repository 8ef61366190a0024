package dev.squall.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.squall.client.render.SkyPainter;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the storm sky under the sun, moon and stars, and the cloud flashes over them. Both points
 * lie inside the overworld sky's celestial pose, which rotates by the time of day.
 */
@Mixin(LevelRenderer.class)
abstract class SkyMixin {

    @Shadow private ClientLevel f_109465_;

    /** The sky's pose as it comes in, before the celestial rotation: the layers are world-aligned. */
    @Inject(method = "renderSky", at = @At("HEAD"))
    private void squall$skyBase(
            PoseStack pose, Matrix4f projection, float partialTick, Camera camera, boolean foggy,
            Runnable fogSetup, CallbackInfo ci) {
        SkyPainter.setBase(pose.m_85850_().m_252922_());
    }

    /** The sun's texture is set first of all celestial draws. */
    @Inject(
            method = "renderSky",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lcom/mojang/blaze3d/systems/RenderSystem;setShaderTexture(ILnet/minecraft/resources/ResourceLocation;)V",
                            ordinal = 0))
    private void squall$beforeCelestials(
            PoseStack pose, Matrix4f projection, float partialTick, Camera camera, boolean foggy,
            Runnable fogSetup, CallbackInfo ci) {
        // One rotation carries the sun, moon and stars: time of day 0 (noon) is angle 0.
        float angle = f_109465_.m_46942_(partialTick) * (float) (Math.PI * 2.0);
        float rainBrightness = 1.0F - f_109465_.m_46722_(partialTick);
        SkyPainter.beforeCelestials(pose, angle, angle, angle, f_109465_.m_46941_(), rainBrightness,
                f_109465_.m_104811_(partialTick) * rainBrightness, partialTick);
    }

    /** The celestial pose is popped (the second pop; the sunrise glow has the first) after the stars. */
    @Inject(
            method = "renderSky",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V", ordinal = 1))
    private void squall$afterCelestials(
            PoseStack pose, Matrix4f projection, float partialTick, Camera camera, boolean foggy,
            Runnable fogSetup, CallbackInfo ci) {
        // Stars are drawn as bright as the night allows less the rain, as the game draws them.
        float rainBrightness = 1.0F - f_109465_.m_46722_(partialTick);
        SkyPainter.afterCelestials(pose, rainBrightness, f_109465_.m_104811_(partialTick) * rainBrightness);
    }
}
