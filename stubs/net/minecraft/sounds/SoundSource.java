// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundSource: only what Squall and its example call.
package net.minecraft.sounds;

/** The volume slider a sound belongs to. */
public enum SoundSource {
    WEATHER
}
