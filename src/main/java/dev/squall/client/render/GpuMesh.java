package dev.squall.client.render;

/**
 * A vertex buffer made by {@link Gpu#mesh} or {@link RawGl#mesh}; {@link Meshes#close} frees it.
 */
public final class GpuMesh {

    public final String label;
    /** Textured meshes hold position, UV and colour per vertex; the others position alone. */
    public final boolean textured;
    /** The number of vertices room was made for. */
    public final int capacity;
    /** A RawGl.Buffer or the game's VertexBuffer; null once closed. */
    public Object handle;

    public GpuMesh(String label, boolean textured, int capacity) {
        this.label = label;
        this.textured = textured;
        this.capacity = capacity;
    }
}
