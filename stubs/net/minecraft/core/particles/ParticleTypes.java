// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleTypes: only what Squall and its example call.
package net.minecraft.core.particles;

/** The particle types the mod names. */
public final class ParticleTypes {
    /** Dripping water. */
    public static final SimpleParticleType f_123803_ = new SimpleParticleType("dripping_water");
}
