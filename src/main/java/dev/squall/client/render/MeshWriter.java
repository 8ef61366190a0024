package dev.squall.client.render;

/** Receives a mesh's vertices, four to a quad. */
public interface MeshWriter {

    /** A vertex of an untextured mesh. */
    void vertex(float x, float y, float z);

    /** A vertex of a textured mesh: position, UV and colour, each channel 0..1. */
    void vertex(float x, float y, float z, float u, float v, float r, float g, float b, float a);
}
