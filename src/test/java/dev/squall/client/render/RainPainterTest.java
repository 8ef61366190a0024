package dev.squall.client.render;

import static dev.squall.client.render.WetPassTest.frame;
import static dev.squall.client.render.WetPassTest.retired;
import static dev.squall.client.render.WetPassTest.storm;
import static dev.squall.client.render.WetPassTest.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.squall.client.Drips;
import dev.squall.mixin.Hooks;

import example.Host;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.biome.Biome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL15;
import org.lwjgl.system.MemoryUtil;

/** The mod's own rain and drips, drawn by the wet pass in real GL (Xvfb, Mesa). */
class RainPainterTest {

    @TempDir Path config;

    @Test
    void rainyColumnsAroundTheCameraArePaintedInsteadOfVanillaRain() throws ReflectiveOperationException {
        Minecraft mc = storm(config);
        ClientLevel level = mc.f_91073_;
        // Around the player at (7.5, -7.5): dry, but for a rainy patch beside a snowy one.
        level.setBiome(-24, -24, 24, 24, new Biome(false, 0.8F));
        level.setBiome(5, -9, 9, -5, Host.RAINY);
        level.setBiome(10, -9, 12, -5, Host.COLD);
        Hooks hooks = new Hooks(level);
        // A camera 7.5 above the ground: each column's span (64..81) outlasts a streak's repeat.
        double camY = 71.5;

        // Outside a frame the handler only queues.
        hooks.renderSnowAndRain(mc.f_91063_.m_109154_(), 0F, 7.5, camY, -7.5);
        assertTrue(RainPainter.queued());
        assertEquals(Biome.Precipitation.NONE, hooks.vanillaPrecipitation(Biome.Precipitation.RAIN));
        assertEquals(Biome.Precipitation.SNOW, hooks.vanillaPrecipitation(Biome.Precipitation.SNOW));

        mc.f_91074_.moveTo(7.5, camY - 1.62, -7.5);
        frame(mc, hooks);
        assertFalse(RainPainter.queued());
        // Every quad of the rain mesh stands in a rainy column, and every rainy column has some.
        GpuMesh rain = retired("Squall rain");
        assertNotNull(rain);
        ByteBuffer bytes = MemoryUtil.memAlloc(rain.capacity * 24);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, ((RawGl.Buffer) rain.handle).id);
        GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0, bytes);
        Set<String> columns = new HashSet<>();
        for (int quad = 0; quad < rain.capacity / 4; quad++) {
            float x = 0, z = 0;
            for (int v = 0; v < 4; v++) {
                x += bytes.getFloat((quad * 4 + v) * 24) / 4;
                z += bytes.getFloat((quad * 4 + v) * 24 + 8) / 4;
            }
            columns.add((int) Math.floor(x + 7.5) + "," + (int) Math.floor(z - 7.5));
        }
        MemoryUtil.memFree(bytes);
        Set<String> rainy = new HashSet<>();
        for (int x = 5; x <= 9; x++) {
            for (int z = -9; z <= -5; z++) {
                rainy.add(x + "," + z);
            }
        }
        assertEquals(rainy, columns);

        // Once the pass is down vanilla rain shows again, and nothing is queued.
        RainPainter.passDown(true);
        assertEquals(Biome.Precipitation.RAIN, hooks.vanillaPrecipitation(Biome.Precipitation.RAIN));
        hooks.renderSnowAndRain(mc.f_91063_.m_109154_(), 0F, 7.5, camY, -7.5);
        assertFalse(RainPainter.queued());
        RainPainter.passDown(false);
    }

    @Test
    void dripsInRainAreDrawnAndHoldBackTheVanillaParticle() throws ReflectiveOperationException {
        Minecraft mc = storm(config);
        // Beside the house, whose roof overhangs its walls by a block all round.
        mc.f_91074_.moveTo(6.5, 64, 1.5);
        for (int i = 0; i < 200; i++) tick(mc);
        assertFalse(Drips.points().isEmpty(), "drips under the house's eaves");
        assertTrue(dripParticles(mc) > 0, "vanilla drips while the mod has drawn none");

        frame(mc, new Hooks(mc.f_91073_));
        assertNotNull(retired("Squall drips"));
        mc.f_91073_.particles.clear();
        for (int i = 0; i < 30; i++) tick(mc);
        assertEquals(0, dripParticles(mc));
    }

    private static long dripParticles(Minecraft mc) {
        return mc.f_91073_.particles.stream().filter(p -> p.type() == ParticleTypes.f_123803_).count();
    }

    @Test
    void aRetiredMeshIsClosedOnlyAfterItsFrames() {
        Minecraft mc = storm(config);
        GpuMesh mesh = RawGl.mesh("retired", false, 4, w -> { });
        RainPainter.retireLater(mesh);
        Hooks hooks = new Hooks(mc.f_91073_);
        // Frames of the wet pass, each drawing (and retiring) meshes of its own.
        frame(mc, hooks);
        frame(mc, hooks);
        assertNotNull(mesh.handle);
        frame(mc, hooks);
        assertNull(mesh.handle);
    }
}
