/*
 * Brackets each renderLevel call. At its start, the camera position and matrices go into
 * FrameView. At each return, FrameView runs its after-shaders pass. The stored state therefore
 * belongs to the frame in progress.
 */
package dev.squall.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.squall.client.render.FrameView;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records the camera position and matrices at the start of the level render and runs the
 * after-shaders pass when it returns.
 */
@Mixin(value = LevelRenderer.class, priority = 1100)
abstract class WetPassMixin {

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void squall$camera(
            PoseStack pose, float partialTick, long nanos, boolean outline, Camera camera,
            GameRenderer gameRenderer, LightTexture light, Matrix4f projection, CallbackInfo ci) {
        Vec3 at = camera.m_90583_();
        // new Matrix4f copies the pose stack's top matrix, so changes made to it during the level
        // render do not reach the stored copy. projection is passed as the same object.
        FrameView.set(at.f_82479_, at.f_82480_, at.f_82481_, new Matrix4f(pose.m_85850_().m_252922_()), projection);
    }

    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void squall$afterShaders(CallbackInfo ci) {
        FrameView.runAfterShaders();
    }
}
