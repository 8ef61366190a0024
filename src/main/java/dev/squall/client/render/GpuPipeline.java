package dev.squall.client.render;

/**
 * A named shader pair with its vertex layout and blend. The shader itself is loaded by the game
 * (see {@link ShaderSetup}) and looked up by {@link Gpu#ready}.
 */
public final class GpuPipeline {

    /** How a pipeline's output meets what is already drawn; see Gpu.blend. */
    public enum Blend { ADDITIVE, MULTIPLY, TRANSLUCENT, PREMULTIPLIED }

    public final String name;
    public final String vertex;
    public final String fragment;
    public final boolean textured;
    public final Blend blend;
    /** The loaded shader, or null while it has not loaded. */
    public Object handle;
    /** Set once the shader was found missing; the pipeline is not tried again. */
    public boolean failed;

    public GpuPipeline(String name, String vertex, String fragment, boolean textured, Blend blend) {
        this.name = name;
        this.vertex = vertex;
        this.fragment = fragment;
        this.textured = textured;
        this.blend = blend;
    }
}
