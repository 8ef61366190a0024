// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.SoundInstance: only what Squall and its example call.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

/** One playing of a sound event, as the sound manager sees it. */
public interface SoundInstance {
    /** How the volume falls off with distance. */
    enum Attenuation {
        NONE,
        LINEAR
    }

    /** The sound event's id. */
    ResourceLocation location();

    /** getVolume */
    float m_7769_();

    boolean looping();

    /** canStartSilent: whether it may start at volume 0. */
    boolean m_7784_();
}
