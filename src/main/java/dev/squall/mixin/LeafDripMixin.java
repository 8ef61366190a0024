/*
 * Cancels ParticleUtils.spawnParticleBelow at its start for one particle type when the config and
 * the level both allow it. All other calls reach vanilla unchanged.
 */
package dev.squall.mixin;

import dev.squall.client.SquallClient;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.ParticleUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Suppresses this drip particle below blocks while it rains and the mod is enabled. */
@Mixin(ParticleUtils.class)
abstract class LeafDripMixin {

    @Inject(method = "spawnParticleBelow", at = @At("HEAD"), cancellable = true)
    private static void squall$noRainDrip(
            Level level, BlockPos pos, RandomSource random, ParticleOptions particle, CallbackInfo ci) {
        // Compares by identity with ParticleTypes.f_123803_. A different particle, a disabled
        // config or a false level.m_46471_() lets the method run.
        if (particle == ParticleTypes.f_123803_
                && SquallClient.config().enabled()
                && level.m_46471_()) {
            // Cancelling at HEAD skips the whole method, so nothing spawns.
            ci.cancel();
        }
    }
}
