/*
 * Keeps a map from shader name to the game's loaded shader, filled by loaded(), and lets ready()
 * copy the matching shader onto a pipeline's handle, which draw() then casts and uses, so ready()
 * must return true before draw(). mesh() collects a filler's vertices as quads into a
 * BufferBuilder, uploads them into a static VertexBuffer and stores it on the mesh's handle until
 * close() releases it. draw() sets blending, depth writes, culling, colour and texture matrix, and
 * resets all of them but depth writes when the draw ends or throws.
 */
package dev.squall.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Thin layer over the game's render system: loaded shaders, blend state, and static vertex
 * buffers. {@link #draw} resets the shader colour, texture matrix, culling and blend function
 * after each draw.
 */
public final class Gpu {

    /**
     * Keyed by pipeline name; a second load under the same name replaces the first, and a name
     * never loaded keeps ready() false.
     */
    private static final Map<String, ShaderInstance> SHADERS = new HashMap<>();

    private Gpu() { }

    public static ResourceLocation id(String shader) {
        // Every shader sits in the "squall" namespace, so "storm_shade" becomes
        // squall:storm_shade.
        return new ResourceLocation("squall", shader);
    }

    public static VertexFormat format(boolean textured) {
        // ShaderSetup builds each shader with this format and mesh() writes its vertices with the
        // same one, so a shader and its meshes agree whenever they share the textured flag.
        return textured ? DefaultVertexFormat.f_85819_ : DefaultVertexFormat.f_85814_;
    }

    /** Called once the game has loaded a shader. */
    public static void loaded(String shader, ShaderInstance instance) {
        SHADERS.put(shader, instance);
    }

    /**
     * Enables blending and picks the factors per mode; the switch has no default, so a mode not
     * listed keeps whatever function was set before.
     */
    private static void blend(GpuPipeline.Blend blend) {
        RenderSystem.enableBlend();
        switch (blend) {
            case ADDITIVE -> RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            case MULTIPLY -> RenderSystem.blendFunc(
                    GlStateManager.SourceFactor.DST_COLOR, GlStateManager.DestFactor.ZERO);
            case TRANSLUCENT -> RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            case PREMULTIPLIED -> RenderSystem.blendFunc(
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        }
    }

    /** Resolves a pipeline's shader; false while it has not loaded. */
    public static boolean ready(GpuPipeline pipeline) {
        // Looked up again on every call, so a shader reloaded under the same name is picked up on
        // the next ready().
        pipeline.handle = SHADERS.get(pipeline.name);
        return pipeline.handle != null;
    }

    /**
     * Issues one draw, then resets the shader colour, texture matrix, culling and blend function.
     */
    public static void draw(
            Object frame, GpuPipeline pipeline, GpuMesh mesh, int indexCount, int baseVertex,
            Matrix4f modelView, Vector4f color, Vector3f origin, Matrix4f globals) {
        // These casts hold only after ready() returned true and mesh() built the mesh.
        ShaderInstance shader = (ShaderInstance) pipeline.handle;
        VertexBuffer buffer = (VertexBuffer) mesh.handle;

        blend(pipeline.blend);
        // Depth writes are turned off here and are not among the states reset in the finally
        // block.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(color.x, color.y, color.z, color.w);
        RenderSystem.setTextureMatrix(globals);

        // The finally block runs even when a draw throws, so a failing layer still leaves colour,
        // texture matrix, culling and blend function at their defaults for later rendering.
        try {
            buffer.m_85921_();
            buffer.m_253207_(modelView, RenderSystem.getProjectionMatrix(), shader);
            VertexBuffer.m_85931_();
        } finally {
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            RenderSystem.resetTextureMatrix();
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
        }
    }

    public static GpuMesh mesh(String label, boolean textured, int capacity, Consumer<MeshWriter> filler) {
        GpuMesh mesh = new GpuMesh(label, textured, capacity);
        VertexFormat format = format(textured);

        // A capacity below four is raised to four, so 0 sizes the builder the same as 4; the dome
        // passes 24.
        BufferBuilder builder = new BufferBuilder(format.m_86020_() * Math.max(4, capacity));
        // In quad mode the filler must write vertices in groups of four, one group per face.
        builder.m_166779_(VertexFormat.Mode.QUADS, format);
        filler.accept(new MeshWriter() {
            @Override
            public void vertex(float x, float y, float z) {
                builder.m_5483_(x, y, z).m_5752_();
            }

            @Override
            public void vertex(float x, float y, float z, float u, float v, float r, float g, float b, float a) {
                builder.m_5483_(x, y, z).m_7421_(u, v).m_85950_(r, g, b, a).m_5752_();
            }
        });

        // Uploaded once and never rewritten here; a changed mesh needs a new call to mesh().
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.m_85921_();
        buffer.m_231221_(builder.m_231175_());
        VertexBuffer.m_85931_();

        mesh.handle = buffer;
        return mesh;
    }

    public static void close(GpuMesh mesh) {
        // A null mesh or one already closed is skipped, and clearing the handle makes SkyPainter
        // skip the mesh afterwards.
        if (mesh != null && mesh.handle != null) {
            ((VertexBuffer) mesh.handle).close();
            mesh.handle = null;
        }
    }
}
