// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.Property: only what Squall and its example call.
package net.minecraft.world.level.block.state.properties;

/** A named value a block state carries. */
public class Property<T extends Comparable<T>> {
    private final String name;

    public Property(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
