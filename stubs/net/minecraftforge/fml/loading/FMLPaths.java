// Stand-in for Forge 47 (Minecraft 1.20.1)'s net.minecraftforge.fml.loading.FMLPaths: only what Squall and its example call.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** The game's folders. */
public enum FMLPaths {
    CONFIGDIR(Path.of("config"));

    private Path path;

    FMLPaths(Path path) {
        this.path = path;
    }

    public Path get() {
        return path;
    }

    /** Stand-in only: the host sets the folder (Forge takes it from the game folder). */
    public void set(Path path) {
        this.path = path;
    }
}
