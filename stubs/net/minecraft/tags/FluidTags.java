// Stand-in for Minecraft 1.20.1's net.minecraft.tags.FluidTags: only what Squall and its example call.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;

/** The fluid tags the mod names. */
public final class FluidTags {
    public static final TagKey<Fluid> f_13131_ = new TagKey<>("water");
}
