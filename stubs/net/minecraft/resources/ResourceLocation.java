// Stand-in for Minecraft 1.20.1's net.minecraft.resources.ResourceLocation: only what Squall and its example call.
package net.minecraft.resources;

/** A namespaced id such as {@code squall:rain.roof}. */
public class ResourceLocation {
    private final String namespace;
    private final String path;

    /** Throws, like the game, when either part holds a character ids do not allow. */
    public ResourceLocation(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in id " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
