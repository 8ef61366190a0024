// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BlockTags: only what Squall and its example call.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

/** The block tags the mod names; which blocks carry them is set in Blocks. */
public final class BlockTags {
    public static final TagKey<Block> f_13035_ = new TagKey<>("leaves");
    /** Full glass blocks. */
    public static final TagKey<Block> f_13049_ = new TagKey<>("glass");
    /** The soft landings the mod does not count as hard. */
    public static final TagKey<Block> f_144274_ = new TagKey<>("snow");
    public static final TagKey<Block> f_13029_ = new TagKey<>("sand");
    public static final TagKey<Block> f_13089_ = new TagKey<>("wool");
    /** Stone and dirt, the hard ground. */
    public static final TagKey<Block> f_144282_ = new TagKey<>("stone");
    public static final TagKey<Block> f_144280_ = new TagKey<>("dirt");
}
