// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LightLayer: only what Squall and its example call.
package net.minecraft.world.level;

/** Light from the sky, or from glowing blocks. */
public enum LightLayer {
    SKY, BLOCK
}
