// Stand-in for Minecraft 1.20.1's net.minecraft.util.ParticleUtils: only what Squall and its example call.
package net.minecraft.util;

/** Particle spawning helpers: the class LeafDripMixin targets. */
public final class ParticleUtils {
}
