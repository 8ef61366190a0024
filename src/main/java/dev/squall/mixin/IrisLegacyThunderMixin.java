/*
 * Hooks two methods of the older Iris uniform class so that the override can hide the pack's
 * thunder and replace the bolt position uniform. @Pseudo together with require = 0 lets the game
 * load without error when that class or a call site is absent, and the hook then simply does not
 * apply.
 */
package dev.squall.mixin;

import dev.squall.client.ShaderOverride;

import java.util.function.Supplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Thunder strength and bolt position for the older Iris package; see {@link IrisLegacyRainMixin}. */
@Pseudo
@Mixin(targets = "net.coderbot.iris.uniforms.IrisExclusiveUniforms", remap = false)
abstract class IrisLegacyThunderMixin {

    @Inject(method = "getThunderStrength", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void squall$noPackThunder(CallbackInfoReturnable<Float> cir) {
        // Setting a return value cancels the call, so the pack reads 0. Otherwise the original
        // body runs.
        if (ShaderOverride.active()) cir.setReturnValue(0.0F);
    }

    /**
     * Index 2 is the Supplier argument. With no ordinal, every matching uniform4f call in the
     * method has its supplier passed through boltPosition.
     */
    @ModifyArg(
            method = "addIrisExclusiveUniforms",
                    at = @At(
                            value = "INVOKE",
                            target = "Lnet/coderbot/iris/gl/uniform/UniformHolder;uniform4f(Lnet/coderbot/iris/gl/uniform/UniformUpdateFrequency;Ljava/lang/String;Ljava/util/function/Supplier;)Lnet/coderbot/iris/gl/uniform/UniformHolder;",
                            remap = false),
            index = 2,
            remap = false,
            require = 0)
    private static Supplier<?> squall$noPackBolt(Supplier<?> original) {
        return ShaderOverride.boltPosition(original);
    }
}
