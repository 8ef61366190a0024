// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.TickableSoundInstance: only what Squall and its example call.
package net.minecraft.client.resources.sounds;

/** A sound instance the sound manager ticks while it plays. */
public interface TickableSoundInstance extends SoundInstance {
    /** isStopped: once true, the sound manager drops it. */
    boolean m_7801_();

    /** tick: called by the sound manager every client tick while playing. */
    void m_7788_();
}
