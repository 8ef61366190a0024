// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ShaderInstance: only what Squall and its example call.
package net.minecraft.client.renderer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * A core shader: like the game, reads {@code assets/<ns>/shaders/core/<name>.json} and the
 * vertex and fragment programs it names ({@code <program>.vsh}, {@code <program>.fsh}, in the
 * shader's namespace unless the name carries its own) through the provider, and throws
 * IOException when one is missing. It compiles nothing.
 */
public class ShaderInstance {
    private final ResourceLocation name;
    private final VertexFormat format;
    private final String vertexSource;
    private final String fragmentSource;

    public ShaderInstance(ResourceProvider provider, ResourceLocation name, VertexFormat format) throws IOException {
        this.name = name;
        this.format = format;
        ResourceLocation file = new ResourceLocation(name.getNamespace(), "shaders/core/" + name.getPath() + ".json");
        JsonObject json;
        try (Reader in = new InputStreamReader(open(provider, file), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(in).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader file " + file, e);
        }
        if (!json.has("vertex") || !json.has("fragment")) {
            throw new IOException("Shader file " + file + " names no vertex or fragment program");
        }
        vertexSource = program(provider, json.get("vertex").getAsString(), ".vsh");
        fragmentSource = program(provider, json.get("fragment").getAsString(), ".fsh");
    }

    private String program(ResourceProvider provider, String program, String extension) throws IOException {
        int colon = program.indexOf(':');
        String namespace = colon < 0 ? name.getNamespace() : program.substring(0, colon);
        String path = "shaders/core/" + program.substring(colon + 1) + extension;
        try (InputStream in = open(provider, new ResourceLocation(namespace, path))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static InputStream open(ResourceProvider provider, ResourceLocation file) throws IOException {
        return provider.getResource(file)
                .orElseThrow(() -> new FileNotFoundException(file.toString()))
                .open();
    }

    public String vertexSource() {
        return vertexSource;
    }

    public String fragmentSource() {
        return fragmentSource;
    }
}
