/*
 * Cuts off Iris's rain strength getter at its start whenever ShaderOverride.active() is true. If
 * the class is not loaded, nothing happens.
 */
package dev.squall.mixin;

import dev.squall.client.ShaderOverride;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Zeroes the rain strength a shader pack sees while the override is active. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.CommonUniforms", remap = false)
abstract class IrisRainMixin {

    @Inject(method = "getRainStrength", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void squall$noPackRain(CallbackInfoReturnable<Float> cir) {
        // A return value of 0.0F cancels the original body. While the override is inactive, the
        // real strength is computed.
        if (ShaderOverride.active()) cir.setReturnValue(0.0F);
    }
}
