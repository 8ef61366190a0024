// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.FenceBlock: only what Squall and its example call.
package net.minecraft.world.level.block;

/** A fence: a post with rails, its collision a block and a half high. */
public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(String name) {
        super(name, 2 / 16.0, 1 / 16.0, 1.5);
    }
}
