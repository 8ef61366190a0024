// Stand-in for Forge 47 (Minecraft 1.20.1)'s net.minecraftforge.eventbus.api.Event: only what Squall and its example call.
package net.minecraftforge.eventbus.api;

/** Base of everything posted on an event bus. */
public class Event {
}
