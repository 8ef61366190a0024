package dev.squall.client.render;

import dev.squall.client.Frames;
import dev.squall.client.SquallClient;
import dev.squall.client.StormState;
import dev.squall.client.Strikes;
import dev.squall.config.SquallConfig;
import dev.squall.core.Storm;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storm shading and thunder flashes on a dome around the camera.
 *
 * Two layers, one mesh, one pipeline each. This class names what to draw and hands it to
 * {@link Gpu}.
 */
public final class SkyPainter {

    private static final Logger LOGGER = LoggerFactory.getLogger("squall");

    /** The parts of the sky that are drawn, and turned off, separately. */
    public enum Layer { STORM_SKY, FLASHES }

    private static final GpuPipeline STORM_SHADE   = new GpuPipeline("storm_shade", "dome", "storm_shade", false, GpuPipeline.Blend.MULTIPLY);
    private static final GpuPipeline STORM_FLASH   = new GpuPipeline("storm_flash", "dome", "storm_flash", false, GpuPipeline.Blend.ADDITIVE);

    /**
     * Only these pipelines get their shaders loaded; a pipeline left out of this list never
     * becomes ready.
     */
    private static final List<GpuPipeline> PIPELINES = List.of(STORM_SHADE, STORM_FLASH);

    // Counted per layer.
    private static final int[] DRAWS = new int[Layer.values().length];
    private static int frames;
    /**
     * Layers are only ever added here; nothing in this class clears them.
     */
    private static final Set<Layer> BROKEN = EnumSet.noneOf(Layer.class);
    private static final Matrix4f BASE = new Matrix4f();

    public static List<GpuPipeline> pipelines() { return PIPELINES; }

    /** The celestial matrix, captured so the layers can build on it. */
    public static void setBase(Matrix4f base) { BASE.set(base); }

    public static int draws(Layer layer) { return DRAWS[layer.ordinal()]; }
    public static int frames() { return frames; }
    public static boolean broken(Layer layer) { return BROKEN.contains(layer); }

    private static GpuMesh dome;

    // A flash that overrides the storm's own, and the brightness of the flash drawn this frame.
    private static Storm.Flash forcedFlash;
    private static float flashBrightness;

    private SkyPainter() { }

    public static boolean active() {
        return SquallClient.config().enabled();
    }

    public static float flashBrightness() { return flashBrightness; }

    /** Forces a flash in place of the storm's own; null lets the storm decide again. */
    public static void forceFlash(Storm.Flash flash) {
        forcedFlash = flash;
    }

    // Storm clock state.
    private static long clockNanos;
    private static Object clockLevel;

    private static void tickClock(Minecraft mc) {
        // Resynced to game time when the level changes; otherwise advanced by wall time, at most
        // a quarter second a frame, and not at all while paused.
        long now = System.nanoTime();
        // Level change is detected by identity. The first call always resyncs because clockLevel
        // starts null, so the zero clockNanos is never used as a start point.
        if (mc.f_91073_ != clockLevel) {
            clockLevel = mc.f_91073_;
            // Ticks plus partial tick, twenty per second: tick 24000 at partial 0.5 gives 1200.025
            // seconds.
            StormState.time = (mc.f_91073_.m_46467_() + Frames.partialTick(mc)) / 20.0;
        } else if (!mc.m_91104_()) {
            // A two second hitch advances the clock only 0.25.
            StormState.time += Math.max(0.0, Math.min(0.25, (now - clockNanos) / 1.0e9));
        }
        // Updated while paused too, so unpausing does not add the paused time.
        clockNanos = now;
    }

    /** Advances the storm clock, records the sun direction and draws the storm shade. */
    public static void beforeCelestials(Object frame, float sunAngle, float moonAngle, float starAngle,
            int moonPhase, float rainBrightness, float starBrightness, float partialTick) {
        frames++;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) tickClock(mc);

        float[] sun = toWorld(new float[] { 0f, 1f, 0f }, sunAngle);
        StormState.sun = sun;
        StormState.sunHeight = sun[1];

        // The clock and sun direction are updated before this return, so they stay current while
        // the mod is off.
        if (!active()) return;
        SquallConfig config = SquallClient.config();
        float strength = config.strength() / 100f;
        // Wrapped to keep float precision. The shader sees the value fall back to zero every hour:
        // 3725.5 becomes 125.5.
        float gameTime = (float) (StormState.time % 3600.0);

        // Strength is a percentage: darkness 0.5 at strength 50 gives 0.25, which draws. Anything
        // at or below 0.005 is skipped.
        if (config.stormSky() && StormState.darkness * strength > 0.005f) {
            ensureShapes();
            // 36 is six faces times two triangles times three indices, matching the 24 corners of
            // the dome.
            draw(frame, Layer.STORM_SKY, STORM_SHADE, dome, 36, 0, new Matrix4f(BASE),
                    new Vector4f(sun[0], sun[1], sun[2], Math.min(1f, StormState.darkness * strength)),
                    new Vector3f(), params(gameTime)
                            .m00(StormState.snowing ? 1f : 0f));
        }
    }

    public static void afterCelestials(Object frame, float rainBrightness, float starBrightness) {
        // Zeroed on every early return, so readers never see an old flash.
        if (!active()) { flashBrightness = 0f; return; }
        SquallConfig config = SquallClient.config();
        // A forced flash wins even when cloud flashes are turned off.
        Storm.Flash flash = forcedFlash != null ? forcedFlash
                : config.cloudFlashes()
                        ? Storm.flash(StormState.time, StormState.thunder, config.flashFrequency())
                        : null;
        if (flash == null) { flashBrightness = 0f; return; }
        ensureShapes();

        float[] d = flash.direction();
        float brightness = flash.brightness() * config.strength() / 100f;
        // A forced flash is always seen; a storm flash is scaled by how much of the strike was seen.
        flashBrightness = forcedFlash != null ? brightness : brightness * Strikes.seen();
        // The draw uses the brightness before the seen factor; only flashBrightness carries it.
        draw(frame, Layer.FLASHES, STORM_FLASH, dome, 36, 0, new Matrix4f(BASE),
                new Vector4f(d[0], d[1], d[2], brightness), new Vector3f(),
                params((float) (StormState.time % 3600.0)));
    }

    /** Rotates a direction by the celestial angle into world space. */
    public static float[] toWorld(float[] viewDir, float sunAngle) {
        // The X rotation acts first. A sun angle of 0 maps straight up, giving a height of 1.
        Matrix3f toWorld = new Matrix3f()
                .rotateY((float) Math.toRadians(-90.0))
                .rotateX(sunAngle);

        Vector3f world = toWorld.transform(new Vector3f(viewDir[0], viewDir[1], viewDir[2]));
        return new float[] { world.x, world.y, world.z };
    }

    private static Matrix4f params(float gameTime) {
        // Passed to Gpu.draw as the texture matrix, which is how these values reach the shader.
        // Time lands in m03 and m33 is 1. SkyPainter's storm shade draw sets m00 to 1 when it is
        // snowing.
        return new Matrix4f(
                0, 0, 0, gameTime,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 1);
    }

    // Draws one layer; a missing shader or a failed draw turns that layer off for good.
    private static void draw(
            Object frame, Layer layer, GpuPipeline pipeline, GpuMesh mesh, int indexCount,
            int firstIndex, Matrix4f modelView,
            Vector4f color, Vector3f origin, Matrix4f globals) {
        // An empty or missing mesh is skipped without marking the layer broken.
        if (BROKEN.contains(layer) || mesh == null || mesh.handle == null || indexCount <= 0) return;
        try {
            // Failure is sticky: a shader not yet loaded at the first draw keeps the layer off
            // even if it loads later.
            if (pipeline.failed || !Gpu.ready(pipeline)) {
                pipeline.failed = true;
                fail(layer, "its shader did not compile", null);
                return;
            }
            Gpu.draw(frame, pipeline, mesh, indexCount, firstIndex, modelView,
                    color, origin, globals);
            DRAWS[layer.ordinal()]++;
        } catch (RuntimeException e) {
            fail(layer, "drawing failed", e);
        }
    }

    private static void fail(Layer layer, String why, Throwable cause) {
        // add() is false for a layer already broken, so each layer is logged once.
        if (BROKEN.add(layer)) {
            LOGGER.error("Squall turned off the {} layer: {}", layer, why, cause);
        }
    }

    /** Builds the dome mesh on first use. */
    private static void ensureShapes() {
        // Built once and kept for the life of the class. Capacity 24 is six faces of four corners.
        if (dome != null) return;
        dome = Gpu.mesh("Squall dome", false, 24, w -> {
            float s = 50f;
            // The six faces of a cube around the camera, four corners each.
            float[][] faces = {
                    { -s, -s, -s, s, -s, -s, s, -s, s, -s, -s, s },
                    { -s, s, -s, -s, s, s, s, s, s, s, s, -s },
                    { -s, -s, -s, -s, s, -s, s, s, -s, s, -s, -s },
                    { -s, -s, s, s, -s, s, s, s, s, -s, s, s },
                    { -s, -s, -s, -s, -s, s, -s, s, s, -s, s, -s },
                    { s, -s, -s, s, s, -s, s, s, s, s, -s, s } };
            for (float[] f : faces) {
                for (int i = 0; i < 12; i += 3) w.vertex(f[i], f[i + 1], f[i + 2]);
            }
        });
    }

}
