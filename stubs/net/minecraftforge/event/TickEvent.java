// Stand-in for Forge 47 (Minecraft 1.20.1)'s net.minecraftforge.event.TickEvent: only what Squall and its example call.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the game bus at the start and the end of a tick. */
public class TickEvent extends Event {
    public enum Phase { START, END }

    public final Phase phase;

    public TickEvent(Phase phase) {
        this.phase = phase;
    }

    /** The client's tick. */
    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }
}
