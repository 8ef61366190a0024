// Stand-in for Minecraft 1.20.1's net.minecraft.util.ParticleUtils: only what Squall and its example call.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;

/** Particle spawning helpers; LeafDripMixin targets spawnParticleBelow. */
public final class ParticleUtils {
    private ParticleUtils() {
    }

    /** Adds the particle at a random spot just under the block, at rest. */
    public static void spawnParticleBelow(Level level, BlockPos pos, RandomSource random, ParticleOptions particle) {
        level.m_7106_(particle, pos.m_123341_() + random.m_188500_(), pos.m_123342_() - 0.05,
                pos.m_123343_() + random.m_188500_(), 0.0, 0.0, 0.0);
    }
}
