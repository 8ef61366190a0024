// Stand-in for Minecraft 1.20.1's net.minecraft.core.Holder: only what Squall and its example call.
package net.minecraft.core;

/** A reference to a registered value. */
public interface Holder<T> {
    T m_203334_();

    /** A holder of a value outside any registry. */
    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
