// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SoundType: only what Squall and its example call.
package net.minecraft.world.level.block;

/** How a block sounds. */
public final class SoundType {
    public static final SoundType f_56744_ = new SoundType("glass");
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRASS = new SoundType("grass");

    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
