package dev.squall.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import dev.squall.client.SkyType;
import dev.squall.client.StormSounds;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Leaves out a bolt's own thunder and impact sounds while the mod plays its own, which it does in an overworld sky. */
@Mixin(LightningBolt.class)
abstract class BoltSoundMixin {

    /** The client plays both sounds through this call, once each. */
    @WrapWithCondition(
            method = "tick",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lnet/minecraft/world/level/Level;playLocalSound(DDDLnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FFZ)V"))
    private boolean squall$boltSound(
            Level level, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch, boolean distanceDelay) {
        return !(StormSounds.handlesStrikes() && level instanceof ClientLevel client && SkyType.overworld(client));
    }
}
