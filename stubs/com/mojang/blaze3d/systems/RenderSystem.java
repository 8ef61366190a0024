// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.systems.RenderSystem: only what Squall and its example call.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import org.joml.Matrix4f;

/** Records the render state it is given; it issues no GL calls. */
public final class RenderSystem {
    private static boolean blend;
    /** Colour source, colour destination, alpha source, alpha destination. */
    private static final int[] BLEND_FUNC = new int[4];
    private static boolean depthMask = true;
    private static boolean cull = true;
    private static final float[] SHADER_COLOR = { 1F, 1F, 1F, 1F };
    private static final Matrix4f TEXTURE_MATRIX = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();

    static {
        defaultBlendFunc();
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
        blendFuncSeparate(source, dest, source, dest);
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest,
            GlStateManager.SourceFactor sourceAlpha, GlStateManager.DestFactor destAlpha) {
        BLEND_FUNC[0] = source.value;
        BLEND_FUNC[1] = dest.value;
        BLEND_FUNC[2] = sourceAlpha.value;
        BLEND_FUNC[3] = destAlpha.value;
    }

    public static void defaultBlendFunc() {
        blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
    }

    public static void depthMask(boolean write) {
        depthMask = write;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static void setTextureMatrix(Matrix4f matrix) {
        TEXTURE_MATRIX.set(matrix);
    }

    public static void resetTextureMatrix() {
        TEXTURE_MATRIX.identity();
    }

    /** The host sets the frame's projection here. */
    public static void setProjectionMatrix(Matrix4f matrix) {
        // Copies into one held matrix, so getProjectionMatrix always returns the same object.
        // Minecraft's RenderSystem instead stores a new copy on each call and also takes a vertex
        // sorting argument, which this stub leaves out.
        PROJECTION.set(matrix);
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }
}
