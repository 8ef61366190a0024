// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexBuffer: only what Squall and its example call.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/** Holds the uploaded vertices; it draws nothing. */
public class VertexBuffer implements AutoCloseable {
    public enum Usage {
        STATIC
    }

    private static VertexBuffer bound;

    private BufferBuilder.RenderedBuffer uploaded;
    private boolean closed;

    /** The usage is only a hint to GL; the stand-in has no use for it. */
    public VertexBuffer(Usage usage) {
    }

    /** bind */
    public void m_85921_() {
        bound = this;
    }

    /** unbind */
    public static void m_85931_() {
        bound = null;
    }

    /** upload: replaces what the buffer holds; it must be bound and open. */
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        check();
        uploaded = buffer;
    }

    /** drawWithShader: it must be bound and open. */
    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        check();
    }

    private void check() {
        if (closed) {
            throw new IllegalStateException("Vertex buffer used after close");
        }
        if (bound != this) {
            throw new IllegalStateException("Vertex buffer not bound");
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
