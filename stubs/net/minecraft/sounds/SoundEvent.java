// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvent: only what Squall and its example call.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound event named by its id; what it sounds like is defined in a sounds.json. */
public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    /** createVariableRangeEvent: an event heard over the default range. */
    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location);
    }

    public ResourceLocation location() {
        return location;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
