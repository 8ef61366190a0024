// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvents: only what Squall and its example call.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** The game's own sound events. */
public final class SoundEvents {
    /** The thunder roll of a lightning bolt. */
    public static final SoundEvent f_12090_ = SoundEvent.m_262824_(
            new ResourceLocation("minecraft", "entity.lightning_bolt.thunder"));
}
