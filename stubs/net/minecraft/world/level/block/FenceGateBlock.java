// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.FenceGateBlock: only what Squall and its example call.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

/** A closed gate running east to west; its collision is a block and a half high. */
public class FenceGateBlock extends Block {
    public FenceGateBlock(String name) {
        super(name);
        shape(Shapes.m_83048_(0, 0, 6 / 16.0, 1, 1.5, 10 / 16.0), Shapes.m_83048_(0, 0, 6 / 16.0, 1, 1, 10 / 16.0));
        seeThrough(0);
    }
}
