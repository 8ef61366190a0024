package dev.squall.client.render;

/**
 * Fixed switches for how reflected water is acquired.
 */
public final class Reflections {

    /**
     * These are compile-time constants, inlined into callers, so any code that reads them must be
     * recompiled after either one changes.
     */
    public static final boolean OFF_SCREEN = true;

    public static final boolean RAW = true;

    private Reflections() { }
}
