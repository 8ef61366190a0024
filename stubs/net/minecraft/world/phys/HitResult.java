// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.HitResult: only what Squall and its example call.
package net.minecraft.world.phys;

/** What the crosshair rests on. */
public abstract class HitResult {
    private final Type type;

    protected HitResult(Type type) {
        this.type = type;
    }

    public Type m_6662_() {
        return type;
    }

    public enum Type {
        BLOCK
    }
}
