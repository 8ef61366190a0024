// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexConsumer: only what Squall and its example call.
package com.mojang.blaze3d.vertex;

/** Takes vertices one attribute at a time; each call returns this for chaining. */
public interface VertexConsumer {
    /** uv */
    VertexConsumer m_7421_(float u, float v);

    /** color, each 0..1. */
    VertexConsumer m_85950_(float r, float g, float b, float a);

    /** endVertex */
    void m_5752_();
}
