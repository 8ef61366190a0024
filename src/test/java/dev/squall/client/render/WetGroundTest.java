package dev.squall.client.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.squall.client.StormState;

import example.Host;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL15;

/** The wet ground mesh, built from the stand-in world around the player. */
class WetGroundTest {

    /** The mesh's vertices as uploaded: x, y, z, u, v floats and four colour bytes each. */
    private static ByteBuffer vertices() {
        ByteBuffer out = ByteBuffer.allocateDirect(WetGround.quads() * 4 * 24).order(ByteOrder.nativeOrder());
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, ((RawGl.Buffer) WetGround.mesh().handle).id);
        GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0, out);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        return out;
    }

    /**
     * Whether a vertex of this kind (red byte: 255 open ground, 191 covered, 127 wall) stands at
     * world u, v (cells carry their world x, z there) and mesh height y, with rain (green) above
     * minRain.
     */
    private static boolean has(ByteBuffer b, int kind, float u, float v, float y, int minRain) {
        for (int i = 0; i < b.capacity(); i += 24) {
            if ((b.get(i + 20) & 0xFF) == kind && (b.get(i + 21) & 0xFF) > minRain
                    && b.getFloat(i + 12) == u && b.getFloat(i + 16) == v && b.getFloat(i + 4) == y) return true;
        }
        return false;
    }

    @Test
    void rainBuildsOpenCoveredAndWallPartsAndRebuildsAfterAnEdit(@TempDir Path config) {
        Host.window();
        Host.startMod(config);
        ClientLevel level = Host.world();
        level.setRain(1F);
        Minecraft mc = Host.game(level, 0, 0);
        Host.tick(mc);
        assertTrue(StormState.wetness > 0.5F && StormState.puddles > 0F);

        // The first build on a level finishes in one frame.
        assertTrue(WetGround.prepare());
        ByteBuffer first = vertices();
        // Open grass (top 64, the mesh anchored at the player's 64), the bank one block up, the
        // floor under the roof's overhang west of the house, and the south face of the stone
        // wall (walls carry u along the face and v the world height).
        assertTrue(has(first, 255, 0F, 0F, 0F, 200));
        assertTrue(has(first, 255, -5F, 7F, 1F, 200));
        assertTrue(has(first, 191, 3F, 6F, 0F, 200));
        assertTrue(has(first, 127, -5F, 66F, 2F, 200));

        // Nothing changed: the mesh is kept.
        GpuMesh built = WetGround.mesh();
        StormState.time += 0.5;
        WetGround.prepare();
        assertSame(built, WetGround.mesh());

        // A block placed on the grass is noticed and the mesh rebuilt over a few frames; on a slow
        // machine a frame may get only one row of the scan, so the frames allowed cover them all.
        level.setBlock(new BlockPos(1, 64, -3), Blocks.f_50069_.m_49966_());
        StormState.time += 0.5;
        int frames = 2 * WetGround.radius() + 8;
        for (int frame = 0; frame < frames && WetGround.mesh() == built; frame++) WetGround.prepare();
        assertNotSame(built, WetGround.mesh());
        assertTrue(has(vertices(), 255, 1F, -3F, 1F, 200));
        assertFalse(has(first, 255, 1F, -3F, 1F, 0));
    }
}
