// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.MapColor: only what Squall and its example call.
package net.minecraft.world.level.material;

/** The colour a block shows on a map. */
public final class MapColor {
    /** 0xRRGGBB. */
    public final int f_283871_;

    public MapColor(int rgb) {
        this.f_283871_ = rgb;
    }
}
