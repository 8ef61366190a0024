// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.IronBarsBlock: only what Squall and its example call.
package net.minecraft.world.level.block;

/** Bars and panes: a thin post with thin arms, a block high. */
public class IronBarsBlock extends CrossCollisionBlock {
    public IronBarsBlock(String name) {
        super(name, 1 / 16.0, 1 / 16.0, 1);
    }
}
