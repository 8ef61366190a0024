package dev.squall.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

/**
 * What the world under the storm is lit by.
 */
public final class Light
{
    private Light()
    {
    }

    /** How bright the sky is: the sun's height, dimmed by the storm's darkness. */
    public static float day()
    {
        // The sun part ranges 0.12–1; full storm darkness cuts it by 35%.
        return Math.max(0.12F, Math.min(1F, 0.25F + StormState.sunHeight * 1.5F))
            * (1F - 0.35F * StormState.darkness);
    }

    /** The light under which a splash reads — the brighter of sky and
        block, sky weighted by the daylight it brings. */
    public static float bright(int light, float day)
    {
        // Unpacks the layout from at(): sky in bits 20–23, block in bits 4–7, each 0–15 scaled to
        // 0–1.
        float sky = (light >> 20 & 15) / 15F;
        float block = (light >> 4 & 15) / 15F;

        // Block light tops out at 0.8, so a lamp never reads as full daylight.
        return Math.max(sky * day, block * 0.8F);
    }

    /** How much block light outshines the sky at the spot — the edge of a
        lamp's ring at night. */
    public static float warm(int light, float day)
    {
        float sky = (light >> 20 & 15) / 15F;
        float block = (light >> 4 & 15) / 15F;

        // Example: block 15, sky 0 gives (0.8 − 0) · 2.5, clamped to 1.
        return Math.max(0F, Math.min(1F, (block * 0.8F - sky * day * 0.6F) * 2.5F));
    }

    /** Sky and block light at a position, packed as bits 20 and 4. */
    public static int at(Level level, BlockPos pos)
    {
        return level.m_45517_(LightLayer.SKY, pos) << 20
            | level.m_45517_(LightLayer.BLOCK, pos) << 4;
    }
}
