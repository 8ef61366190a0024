// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.SimpleParticleType: only what Squall and its example call.
package net.minecraft.core.particles;

/** A particle type that needs no options beyond itself. */
public class SimpleParticleType implements ParticleOptions {
    private final String name;

    public SimpleParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
