// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.BlockStateProperties: only what Squall and its example call.
package net.minecraft.world.level.block.state.properties;

/** The properties the mod reads: a pane's or fence's connections. */
public final class BlockStateProperties {
    public static final Property<Boolean> f_61368_ = new Property<>("north");
    public static final Property<Boolean> f_61369_ = new Property<>("east");
    public static final Property<Boolean> f_61370_ = new Property<>("south");
    public static final Property<Boolean> f_61371_ = new Property<>("west");
}
