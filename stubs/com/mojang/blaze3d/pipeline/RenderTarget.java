// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.pipeline.RenderTarget: only what Squall and its example call.
package com.mojang.blaze3d.pipeline;

/** A framebuffer's GL textures; the host makes them and sets their ids. */
public class RenderTarget {
    public int colorTextureId = -1;
    public int depthBufferId = -1;

    public int m_83975_() {
        return colorTextureId;
    }

    public int m_83980_() {
        return depthBufferId;
    }
}
