package dev.squall.mixin;

import dev.squall.client.StormSounds;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Lowers the game's rain sound where the mod's own storm sounds take over. */
@Mixin(LevelRenderer.class)
abstract class RainSoundMixin {

    /** Both rain sounds (on the ground and on a roof above) are played through this call. */
    @Unique private static final String PLAY =
            "Lnet/minecraft/client/multiplayer/ClientLevel;playLocalSound(Lnet/minecraft/core/BlockPos;Lnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FFZ)V";

    @ModifyArg(method = "tickRain", at = @At(value = "INVOKE", target = PLAY), index = 3)
    private float squall$rainVolume(float volume) {
        return StormSounds.rainVolume(volume);
    }

    @ModifyArg(method = "tickRain", at = @At(value = "INVOKE", target = PLAY), index = 4)
    private float squall$rainPitch(float pitch) {
        return StormSounds.rainPitch(pitch);
    }
}
