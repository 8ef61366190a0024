// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferBuilder: only what Squall and its example call.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

/** Collects vertices into a float array, each attribute's values in the format's order. */
public class BufferBuilder implements VertexConsumer {
    /** What {@link #m_231175_} hands to a vertex buffer. */
    public static final class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;
        private final float[] data;
        private final int vertexCount;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, float[] data, int vertexCount) {
            this.mode = mode;
            this.format = format;
            this.data = data;
            this.vertexCount = vertexCount;
        }
    }

    private float[] data;
    private int size;
    private int vertexStart;
    private int vertexCount;
    private int valuesPerVertex;
    private VertexFormat.Mode mode;
    private VertexFormat format;

    /** capacity in bytes, only a first guess: the builder grows as needed. */
    public BufferBuilder(int capacity) {
        data = new float[Math.max(16, capacity / 4)];
    }

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (this.format != null) {
            throw new IllegalStateException("Already building!");
        }
        this.mode = mode;
        this.format = format;
        valuesPerVertex = format.elements().stream().mapToInt(VertexFormat.Element::count).sum();
        size = 0;
        vertexStart = 0;
        vertexCount = 0;
    }

    private VertexConsumer put(float... values) {
        if (size + values.length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + values.length));
        }
        System.arraycopy(values, 0, data, size, values.length);
        size += values.length;
        return this;
    }

    /** vertex: the position. */
    public VertexConsumer m_5483_(double x, double y, double z) {
        return put((float) x, (float) y, (float) z);
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return put(u, v);
    }

    @Override
    public VertexConsumer m_85950_(float r, float g, float b, float a) {
        return put(r, g, b, a);
    }

    /** Like the game, a vertex must fill every element of the format. */
    @Override
    public void m_5752_() {
        if (size - vertexStart != valuesPerVertex) {
            throw new IllegalStateException("Vertex does not fill the format's elements");
        }
        vertexStart = size;
        vertexCount++;
    }

    /** end */
    public RenderedBuffer m_231175_() {
        if (format == null) {
            throw new IllegalStateException("Not building!");
        }
        RenderedBuffer done = new RenderedBuffer(mode, format, Arrays.copyOf(data, vertexStart), vertexCount);
        format = null;
        return done;
    }
}
