// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluid: only what Squall and its example call.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

/** A kind of fluid and the tags it carries. */
public final class Fluid {
    public static final Fluid EMPTY = new Fluid("empty", Set.of());
    public static final Fluid WATER = new Fluid("water", Set.of(FluidTags.f_13131_));

    private final String name;
    private final Set<TagKey<Fluid>> tags;

    private Fluid(String name, Set<TagKey<Fluid>> tags) {
        this.name = name;
        this.tags = tags;
    }

    public boolean hasTag(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return name;
    }
}
