// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.TallGrassBlock: only what Squall and its example call.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

/** Short grass and ferns: nothing to bump into, light passes. */
public class TallGrassBlock extends Block {
    public TallGrassBlock(String name) {
        super(name);
        shape(Shapes.empty(), Shapes.m_83048_(2 / 16.0, 0, 2 / 16.0, 14 / 16.0, 13 / 16.0, 14 / 16.0));
        seeThrough(0);
        sound(SoundType.GRASS);
    }
}
