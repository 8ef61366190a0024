// Stand-in for Minecraft 1.20.1's net.minecraft.tags.TagKey: only what Squall and its example call.
package net.minecraft.tags;

/** A named tag of blocks or fluids; what carries it is said by the block or fluid. */
public record TagKey<T>(String location) {
}
