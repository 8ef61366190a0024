// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexFormat: only what Squall and its example call.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** The attributes of one vertex, in the order they are written. */
public class VertexFormat {
    /** One attribute: its shader name, how many values it holds, and its size in bytes. */
    public record Element(String name, int count, int bytes) { }

    public enum Mode {
        /** Vertices in groups of four, one quad each. */
        QUADS
    }

    private final List<Element> elements;
    private final int size;

    public VertexFormat(List<Element> elements) {
        this.elements = List.copyOf(elements);
        this.size = elements.stream().mapToInt(Element::bytes).sum();
    }

    public List<Element> elements() {
        return elements;
    }

    /** getVertexSize, in bytes. */
    public int m_86020_() {
        return size;
    }
}
