// Stand-in for Forge 47 (Minecraft 1.20.1)'s net.minecraftforge.fml.ModLoadingContext: only what Squall and its example call.
package net.minecraftforge.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** The mod being loaded: what it offers the loader through extension points. */
public class ModLoadingContext {
    private static final ModLoadingContext CONTEXT = new ModLoadingContext();

    private final Map<Class<?>, Supplier<?>> extensions = new HashMap<>();

    public static ModLoadingContext get() {
        return CONTEXT;
    }

    public <T extends Record> void registerExtensionPoint(Class<? extends T> point, Supplier<T> extension) {
        extensions.put(point, extension);
    }

    /** Stand-in only: what was registered for the point, or null (Forge keeps it on the mod's container). */
    public <T> T extension(Class<T> point) {
        Supplier<?> extension = extensions.get(point);
        return extension == null ? null : point.cast(extension.get());
    }
}
