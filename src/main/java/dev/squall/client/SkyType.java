package dev.squall.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;

/**
 * Which kind of sky the client's world has. Only the normal sky gets storms.
 */
public final class SkyType
{
    private SkyType()
    {
    }

    public static boolean overworld(ClientLevel level)
    {
        // Only the NORMAL sky type counts; every other sky stays storm-free.
        return level.m_104583_().m_108883_() == DimensionSpecialEffects.SkyType.NORMAL;
    }
}
