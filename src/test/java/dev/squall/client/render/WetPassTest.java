package dev.squall.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.squall.client.Footsteps;
import dev.squall.client.SquallClient;
import dev.squall.client.StormState;
import dev.squall.client.Strikes;
import dev.squall.mixin.Hooks;

import example.Host;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wet pass in real GL (Xvfb, Mesa). Ordered: a part turned off stays off for the session, so
 * the error paths come after the job.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WetPassTest {

    static final int W = 160, H = 120;

    @TempDir Path config;

    /** Heavy rain and thunder with puddles at their most, a walk across them, a bolt close by. */
    static Minecraft storm(Path config) {
        Host.window();
        ClientLevel level = Host.world();
        level.setRain(1F);
        level.setThunder(1F);
        Minecraft mc = Host.game(level, -3.5, -7.5);
        Host.textures(mc, W, H);
        Host.startMod(config);
        SquallClient.config().setPuddles(200);
        for (int i = 0; i <= 44; i++) {
            mc.f_91074_.moveTo(-3.5 + i * 0.25, 64, -7.5);
            tick(mc);
        }
        LightningBolt bolt = new LightningBolt(level);
        bolt.moveTo(12, 64, -8);
        level.addEntity(bolt);
        tick(mc);
        return mc;
    }

    /** A client tick; the storm clock, which the sky hook moves by wall time, moves a tick's worth. */
    static void tick(Minecraft mc) {
        StormState.time += 0.05;
        Host.tick(mc);
    }

    /** One frame: the camera at the player's eye looking at the house, then the rain call. */
    static ByteBuffer frame(Minecraft mc, Hooks hooks) {
        Host.clearFrame();
        Vec3 eye = mc.f_91074_.m_146892_();
        Camera camera = new Camera();
        camera.setPosition(eye.f_82479_, eye.f_82480_, eye.f_82481_);
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().setLookAt(0, 0, 0, 0, -0.3F, 1, 0, 1, 0);
        hooks.renderLevelHead(pose, 0F, camera,
                new Matrix4f().setPerspective((float) Math.toRadians(70), (float) W / H, 0.05F, 256F));
        hooks.renderSnowAndRain(mc.f_91063_.m_109154_(), 0F, eye.f_82479_, eye.f_82480_, eye.f_82481_);
        return Host.readFrame(W, H);
    }

    static ByteBuffer cleared() {
        Host.clearFrame();
        return Host.readFrame(W, H);
    }

    /** The last mesh of that label drawn lately, waiting in RainPainter to be closed, or null. */
    static GpuMesh retired(String label) throws ReflectiveOperationException {
        Field field = RainPainter.class.getDeclaredField("RETIRED");
        field.setAccessible(true);
        GpuMesh found = null;
        for (Object entry : (Iterable<?>) field.get(null)) {
            var mesh = entry.getClass().getDeclaredMethod("mesh");
            mesh.setAccessible(true);
            GpuMesh m = (GpuMesh) mesh.invoke(entry);
            if (m.label.equals(label)) found = m;
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    static Map<String, RawGl.Program> programs() throws ReflectiveOperationException {
        Field field = RawGl.class.getDeclaredField("PROGRAMS");
        field.setAccessible(true);
        return (Map<String, RawGl.Program>) field.get(null);
    }

    @Test
    @Order(1)
    void wetPassDrawsGroundWindowsHazeWavesAndStrikeLight() throws ReflectiveOperationException {
        Minecraft mc = storm(config);
        assertFalse(Footsteps.steps().isEmpty(), "the walk crossed puddles");
        assertEquals(1, Strikes.struck());
        Hooks hooks = new Hooks(mc.f_91073_);
        int wet = WetGround.draws(), windows = Windows.draws(), haze = Haze.draws(), lit = Strikes.litFrames();

        ByteBuffer drawn = frame(mc, hooks);

        assertTrue(WetGround.draws() > wet && Windows.draws() > windows && Haze.draws() > haze);
        assertTrue(Strikes.litFrames() > lit, "the close strike lights the scene");
        assertNotNull(retired("Squall waves"), "the footsteps' rings were drawn");
        assertFalse(WetGround.broken() || Windows.broken() || Haze.broken());
        assertNotEquals(cleared(), drawn);
        assertTrue(RainPainter.replacesRain());
    }

    @Test
    @Order(2)
    void everyRawProgramCompilesAndLinks() {
        Host.window();
        String[][] pairs = {{"wet", "wet_ssr"}, {"wet", "window"}, {"wet", "waves"}, {"screen", "haze"},
            {"screen", "strike"}, {"screen", "glow"}, {"screen", "depth_copy"}, {"rain", "rain"}};
        for (String[] pair : pairs) {
            assertNotNull(RawGl.program(pair[0], pair[1]), pair[0] + "/" + pair[1]);
        }
    }

    @Test
    @Order(3)
    void aMissingProgramTurnsOffOnlyItsOwnPart() throws ReflectiveOperationException {
        Minecraft mc = storm(config);
        // As a failed build leaves it.
        programs().put("wet/window", null);
        int wet = WetGround.draws(), windows = Windows.draws(), haze = Haze.draws();

        frame(mc, new Hooks(mc.f_91073_));

        assertTrue(Windows.broken());
        assertEquals(windows, Windows.draws());
        assertTrue(WetGround.draws() > wet && Haze.draws() > haze);
        assertFalse(WetGround.broken() || Haze.broken());
        assertTrue(RainPainter.replacesRain());
    }

    @Test
    @Order(4)
    void aFailingFrameFallsBackToVanillaRainAndBacksOff() throws ReflectiveOperationException {
        Minecraft mc = storm(config);
        Hooks hooks = new Hooks(mc.f_91073_);
        // Rain is queued but its program is missing: drawing it fails the whole frame.
        programs().put("rain/rain", null);
        frame(mc, hooks);
        assertFalse(RainPainter.replacesRain());
        assertEquals(Biome.Precipitation.RAIN, hooks.vanillaPrecipitation(Biome.Precipitation.RAIN));

        // Mended at once, the pass still waits out two frames before it tries again.
        programs().remove("rain/rain");
        int wet = WetGround.draws();
        ByteBuffer skipped = frame(mc, hooks);
        frame(mc, hooks);
        assertFalse(RainPainter.replacesRain());
        assertEquals(wet, WetGround.draws());
        assertEquals(cleared(), skipped);
        frame(mc, hooks);
        assertTrue(RainPainter.replacesRain());
        assertTrue(WetGround.draws() > wet);
    }

    @Test
    @Order(5)
    void aSlabWithItsFarFacesListedFirstPacksAsOneBox() {
        Host.game(Host.world(), 0, 0);
        // A bottom slab, its quads in reverse: east before west, south before north, up before down.
        List<BlockFaces.Quad> slab = new ArrayList<>();
        for (BlockFaces.Quad q : BlockQuads.of(Blocks.f_50069_.m_49966_())) {
            float[] p = q.positions().clone();
            for (int i = 1; i < 12; i += 3) p[i] *= 0.5F;
            slab.add(0, new BlockFaces.Quad(q.direction(), q.u0(), q.v0(), q.u1(), q.v1(), q.tinted(), p, q.uvs()));
        }
        // x and z 0 to 16, y 0 to 8.
        assertArrayEquals(new int[] {0x01F070F0}, BlockFaces.boxesOf(slab));
    }
}
