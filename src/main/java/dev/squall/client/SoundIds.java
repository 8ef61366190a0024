/*
 * Builds sound events whose ids sit in the mod's own namespace, from a path given by the caller.
 */
package dev.squall.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Resolution of the mod's sound events.
 */
public final class SoundIds
{
    private SoundIds()
    {
    }

    public static SoundEvent event(String path)
    {
        return SoundEvent.m_262824_(new ResourceLocation(SquallClient.MOD_ID, path));
    }
}
