// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Blocks: only what Squall and its example call.
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.Shapes;

/** The blocks the mod names (SRG names) and those the example and tests build with. */
public final class Blocks {
    public static final Block AIR = new Block("air").shape(Shapes.empty(), Shapes.empty()).seeThrough(0).color(0);
    public static final Block f_50069_ = new Block("stone").tags(BlockTags.f_144282_);
    public static final Block GRASS_BLOCK = new Block("grass_block").tags(BlockTags.f_144280_)
            .sound(SoundType.GRASS).color(0x7FB238);
    public static final Block DIRT = new Block("dirt").tags(BlockTags.f_144280_).sound(SoundType.GRASS).color(0x976D4D);
    public static final Block OAK_PLANKS = new Block("oak_planks").sound(SoundType.WOOD).color(0x8F7748);
    public static final Block GLASS_PANE = new IronBarsBlock("glass_pane").sound(SoundType.f_56744_).color(0);
    public static final Block OAK_LEAVES = new Block("oak_leaves").tags(BlockTags.f_13035_).seeThrough(1)
            .sound(SoundType.GRASS).color(0x007C00);
    /** Tall grass and large fern, two blocks high. */
    public static final Block f_50359_ = new Block("tall_grass").shape(Shapes.empty(),
            Shapes.m_83048_(2 / 16.0, 0, 2 / 16.0, 14 / 16.0, 1, 14 / 16.0)).seeThrough(0).sound(SoundType.GRASS).color(0x007C00);
    public static final Block f_50360_ = new Block("large_fern").shape(Shapes.empty(),
            Shapes.m_83048_(2 / 16.0, 0, 2 / 16.0, 14 / 16.0, 1, 14 / 16.0)).seeThrough(0).sound(SoundType.GRASS).color(0x007C00);
    /** A single snow layer: nothing to stand on, an eighth of a block to see. */
    public static final Block f_50125_ = new Block("snow").shape(Shapes.empty(), Shapes.m_83048_(0, 0, 0, 1, 2 / 16.0, 1))
            .seeThrough(0).tags(BlockTags.f_144274_).color(0xFFFFFF);
    /** Powder snow: whole to see, but one sinks through it. */
    public static final Block f_152499_ = new Block("powder_snow").shape(Shapes.empty(), Shapes.m_83144_())
            .seeThrough(1).tags(BlockTags.f_144274_).color(0xFFFFFF);
    /** Still water. */
    public static final Block WATER = new Block("water").shape(Shapes.empty(), Shapes.empty()).seeThrough(1)
            .fluid(Fluid.WATER).color(0x4040FF);
}
