// Stand-in for Forge 47 (Minecraft 1.20.1)'s net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: only what Squall and its example call.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

/** The loading context of the mod being constructed, with that mod's own event bus. */
public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext CONTEXT = new FMLJavaModLoadingContext();

    private final IEventBus modBus = IEventBus.create();

    public static FMLJavaModLoadingContext get() {
        return CONTEXT;
    }

    /** The bus of the loading events (key mappings, shaders). */
    public IEventBus getModEventBus() {
        return modBus;
    }
}
