// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.DimensionSpecialEffects: only what Squall and its example call.
package net.minecraft.client.renderer;

/** How a dimension's sky is drawn. */
public class DimensionSpecialEffects {
    private final SkyType skyType;

    public DimensionSpecialEffects(SkyType skyType) {
        this.skyType = skyType;
    }

    public SkyType m_108883_() {
        return skyType;
    }

    public enum SkyType {
        NORMAL, END
    }
}
