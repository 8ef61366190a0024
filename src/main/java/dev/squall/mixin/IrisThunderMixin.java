/*
 * Hooks the newer Iris uniform class. The thunder getter returns 0 while the override is active.
 * Each supplier given to uniform4f inside addIrisExclusiveUniforms is first handed to
 * ShaderOverride.boltPosition. remap = false is set because these are Iris names, not Minecraft
 * ones.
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

/** Zeroes the pack's thunder strength and lets the override supply the bolt position uniform. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.IrisExclusiveUniforms", remap = false)
abstract class IrisThunderMixin {

    @Inject(method = "getThunderStrength", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void squall$noPackThunder(CallbackInfoReturnable<Float> cir) {
        // When active, the call is cancelled with 0.0F before any of Iris's own logic runs.
        if (ShaderOverride.active()) cir.setReturnValue(0.0F);
    }

    /**
     * Argument index 2 is the Supplier. With no ordinal, every uniform4f call in that method is
     * affected, and require = 0 tolerates finding none.
     */
    @ModifyArg(
            method = "addIrisExclusiveUniforms",
                    at = @At(
                            value = "INVOKE",
                            target = "Lnet/irisshaders/iris/gl/uniform/UniformHolder;uniform4f(Lnet/irisshaders/iris/gl/uniform/UniformUpdateFrequency;Ljava/lang/String;Ljava/util/function/Supplier;)Lnet/irisshaders/iris/gl/uniform/UniformHolder;",
                            remap = false),
            index = 2,
            remap = false,
            require = 0)
    private static Supplier<?> squall$noPackBolt(Supplier<?> original) {
        return ShaderOverride.boltPosition(original);
    }
}
