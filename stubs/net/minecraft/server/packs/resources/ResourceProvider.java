// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceProvider: only what Squall and its example call.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Finds resources by id; {@code ns:path} is the file {@code assets/ns/path}. */
@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation location);

    /** The provider over the classpath, standing in for the game's loaded resource packs. */
    static ResourceProvider classpath() {
        return location -> Optional.ofNullable(ResourceProvider.class.getClassLoader()
                .getResource("assets/" + location.getNamespace() + "/" + location.getPath()))
                .map(Resource::new);
    }
}
