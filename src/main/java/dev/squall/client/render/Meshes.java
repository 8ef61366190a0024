package dev.squall.client.render;

import java.util.function.Consumer;

/**
 * Mesh creation behind a single name, so the call sites do not care whether the mesh lives in
 * a buffer this mod manages or in one Minecraft does.
 */
public final class Meshes {

    private Meshes() { }

    public static GpuMesh mesh(String label, boolean textured, int capacity, Consumer<MeshWriter> filler) {
        // Every mesh made here carries a RawGl buffer handle.
        return RawGl.mesh(label, textured, capacity, filler);
    }

    public static void close(GpuMesh mesh) {
        // Null meshes and meshes closed before are ignored.
        if (mesh == null || mesh.handle == null) return;
        if (mesh.handle instanceof RawGl.Buffer) {
            RawGl.close(mesh);
        } else {
            // Any other handle is taken to be one built by Gpu.mesh.
            Gpu.close(mesh);
        }
    }
}
