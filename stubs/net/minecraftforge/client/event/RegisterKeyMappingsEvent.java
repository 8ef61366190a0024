// Stand-in for Forge 47 (Minecraft 1.20.1)'s net.minecraftforge.client.event.RegisterKeyMappingsEvent: only what Squall and its example call.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus so mods add their key binds to the game's options. */
public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> registered = new ArrayList<>();

    public void register(KeyMapping key) {
        registered.add(key);
    }

    /** Stand-in only: the key binds registered (Forge adds them to the options' key list). */
    public List<KeyMapping> registered() {
        return registered;
    }
}
