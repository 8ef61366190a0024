// Stand-in for Forge 47 (Minecraft 1.20.1)'s net.minecraftforge.client.event.RegisterShadersEvent: only what Squall and its example call.
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus when the game (re)loads its shaders, so mods load theirs. */
public class RegisterShadersEvent extends Event {
    private final ResourceProvider provider;

    public RegisterShadersEvent(ResourceProvider provider) {
        this.provider = provider;
    }

    public ResourceProvider getResourceProvider() {
        return provider;
    }

    /**
     * The game hands each loaded shader to its callback once the reload ends; the stand-in has
     * nothing else to load, so it hands it over at once.
     */
    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        onLoaded.accept(shader);
    }
}
