// Stand-in for Forge 47 (Minecraft 1.20.1)'s net.minecraftforge.eventbus.api.IEventBus: only what Squall and its example call.
package net.minecraftforge.eventbus.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Hands each posted event to the listeners that take its type. */
public interface IEventBus {

    /** Listens for the event type the listener takes. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Calls every listener of the event's type, in the order they were added. */
    void post(Event event);

    /** Drops every listener: the host starting a new game in the same process. */
    void clear();

    /** A new empty bus (Forge builds its buses with BusBuilder). */
    static IEventBus create() {
        return new Bus();
    }

    /**
     * Forge reads a lambda listener's event type from its generic signature, which the runtime
     * does not keep. Here listeners are kept untyped, and a listener whose own cast of the event
     * fails is one of another type and is skipped.
     */
    final class Bus implements IEventBus {
        private final List<Consumer<Event>> listeners = new ArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Event> void addListener(Consumer<T> listener) {
            listeners.add((Consumer<Event>) listener);
        }

        @Override
        public void clear() {
            listeners.clear();
        }

        @Override
        public void post(Event event) {
            // Copied, so a listener may add listeners.
            for (Consumer<Event> listener : List.copyOf(listeners)) {
                try {
                    listener.accept(event);
                } catch (ClassCastException e) {
                    if (!ownCast(e, listener)) throw e;
                }
            }
        }

        /**
         * Whether the cast failed in the listener's own entry frame, called straight from post:
         * past the listener class's frames (shown only with -XX:+ShowHiddenFrames) the next frame
         * is post. A cast failing deeper inside the listener is a fault and is thrown on.
         */
        private static boolean ownCast(ClassCastException e, Consumer<?> listener) {
            for (StackTraceElement frame : e.getStackTrace()) {
                if (frame.getClassName().equals(listener.getClass().getName())) continue;
                return frame.getClassName().equals(Bus.class.getName()) && frame.getMethodName().equals("post");
            }
            return false;
        }
    }
}
