// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleOptions: only what Squall and its example call.
package net.minecraft.core.particles;

/** What a particle to spawn is. */
public interface ParticleOptions {
}
