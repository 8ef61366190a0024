// Stand-in for Forge 47 (Minecraft 1.20.1)'s net.minecraftforge.common.MinecraftForge: only what Squall and its example call.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;

/** Holds the game's event bus (ticks and other game events). */
public class MinecraftForge {
    public static final IEventBus EVENT_BUS = IEventBus.create();
}
