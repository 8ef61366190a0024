// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.Resource: only what Squall and its example call.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** One file found in the resources. */
public class Resource {
    private final URL url;

    public Resource(URL url) {
        this.url = url;
    }

    public InputStream open() throws IOException {
        return url.openStream();
    }
}
