package dev.squall.client;

import net.minecraft.client.Minecraft;

/**
 * The frame's place in the tick.
 */
public final class Frames
{
    private Frames()
    {
    }

    public static float partialTick(Minecraft mc)
    {
        // Passes the client's value through unchanged.
        return mc.m_91296_();
    }
}
