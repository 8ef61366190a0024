package dev.squall.client.render;

import dev.squall.client.Drips;
import dev.squall.client.Light;
import dev.squall.client.SquallClient;
import dev.squall.client.StormState;
import dev.squall.config.SquallConfig;

import java.util.ArrayDeque;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The mod's own rain in place of vanilla's: streaks falling through the columns WeatherMixin
 * collects, rings where they meet the ground, and the drips Drips finds. Both are rebuilt every
 * frame from the storm clock, camera relative, and drawn by the wet pass over the finished scene.
 */
public final class RainPainter {

    /** Streaks per column at 100% density and strength in full rain. */
    private static final float STREAKS = 4f;
    /** The streaks of one slot follow each other down a column this many blocks apart. */
    private static final float REPEAT = 16f;
    /** Fall speed in blocks per second; each streak varies it by up to 15% either way. */
    private static final float SPEED = 11f;
    /** Half the width of a streak, in blocks. */
    private static final float HALF_WIDTH = 0.012f;
    /** How long a splash ring lasts, in seconds. */
    private static final float SPLASH_LIFE = 0.3f;
    /** How opaque rain and drips are over the scene. */
    private static final float OPACITY = 0.6f;
    /** Frames a retired mesh waits before it is closed. */
    private static final int RETIRE_FRAMES = 3;

    /** Shapes, as rain.fsh reads them from the blue channel. */
    private static final float STREAK = 0f;
    private static final float DROP = 0.5f;
    private static final float SPLASH = 1f;

    /** Whether the wet pass failed this frame, or cannot run at all. */
    private static boolean down;

    /** This frame's columns, five ints each (x, z, bottom, top, packed light). */
    private static int[] columns = new int[0];
    private static int count;
    private static float intensity;

    /** The quads being built: four vertices of x, y, z, u, v, r, g, b, a each; used floats so far. */
    private static float[] quads = new float[36 * 256];
    private static int used;

    /** Frames counted by passDown, and the meshes waiting for theirs to pass. */
    private static long frames;
    private static final ArrayDeque<Retired> RETIRED = new ArrayDeque<>();

    private record Retired(GpuMesh mesh, long due) { }

    private RainPainter() { }

    /** Whether the mod paints the rain, so vanilla leaves it out. */
    public static boolean replacesRain() {
        SquallConfig config = SquallClient.config();
        return config.enabled() && config.realisticRain() && !down;
    }

    /**
     * GlWetPass reports once for every frame it runs whether it failed. That makes this the frame
     * clock too: meshes retired long enough ago are closed here.
     */
    public static void passDown(boolean failed) {
        down = failed;
        frames++;
        while (!RETIRED.isEmpty() && RETIRED.peek().due() <= frames) {
            Meshes.close(RETIRED.poll().mesh());
        }
    }

    /** Keeps a copy of this frame's rain columns; only the first count are this frame's. */
    public static void queue(int[] from, int count, float intensity) {
        if (columns.length < count * 5) columns = new int[count * 5];
        System.arraycopy(from, 0, columns, 0, count * 5);
        RainPainter.count = count;
        RainPainter.intensity = intensity;
    }

    public static boolean queued() {
        return count > 0;
    }

    /**
     * Draws the queued columns as streaks falling with the storm clock, and splash rings where
     * they reach the ground. The frame argument is unused: GlWetPass draws inside its own
     * RawGl.Frame.
     */
    public static void drawQueued(Object frame, Matrix4f view, double camX, double camY, double camZ) {
        int n = count;
        // Cleared first, so a failed draw does not leave this frame's rain for a later one.
        count = 0;
        if (n == 0) return;
        SquallConfig config = SquallClient.config();
        float perColumn = STREAKS * config.rainDensity() / 100f * config.strength() / 100f * intensity;
        ClientLevel level = config.splashes() ? Minecraft.m_91087_().f_91073_ : null;
        float day = Light.day();
        double time = StormState.time;
        used = 0;
        for (int c = 0; c < n; c++) {
            int o = c * 5;
            int x = columns[o], z = columns[o + 1], bottom = columns[o + 2], top = columns[o + 3];
            float light = Light.bright(columns[o + 4], day);
            float warm = Light.warm(columns[o + 4], day);
            // The column's bottom is the ground only where the camera's window does not cut it off.
            boolean ground = level != null && level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) == bottom;
            // The column's own roll keeps the fraction of a streak or not, so the mean matches.
            int streaks = (int) perColumn + (hash(x, z, -1) < perColumn % 1f ? 1 : 0);
            for (int i = 0; i < streaks; i++) {
                float sx = (float) (x + hash(x, z, 4 * i) - camX);
                float sz = (float) (z + hash(x, z, 4 * i + 1) - camZ);
                float speed = SPEED * (0.85f + 0.3f * hash(x, z, 4 * i + 2));
                float length = speed * 0.05f;
                // How far the last head of this slot has fallen below the bottom: heads pass any
                // height every REPEAT / speed seconds, each slot at its own phase.
                float below = (float) mod(bottom + time * speed - hash(x, z, 4 * i + 3) * REPEAT, REPEAT);
                for (float head = bottom + REPEAT - below; head < top; head += REPEAT) {
                    upright(sx, (float) (head - camY), (float) (Math.min(head + length, top) - camY), sz,
                            HALF_WIDTH, light, warm, STREAK, 1f);
                }
                float age = below / speed;
                if (ground && age < SPLASH_LIFE) {
                    float grown = age / SPLASH_LIFE;
                    flat(sx, (float) (bottom + 0.02 - camY), sz, 0.04f + 0.16f * grown,
                            light, warm, SPLASH, 1f - grown);
                }
            }
        }
        draw("Squall rain", view);
    }

    /**
     * Draws the drips: each drop swells under its edge while it hangs, then falls stretched by its
     * speed; pouring points are a stream down to where they land. Then tells Drips they were drawn.
     */
    public static void drawDrips(Object frame, Matrix4f view, double camX, double camY, double camZ) {
        double time = StormState.time;
        used = 0;
        for (Drips.Point p : Drips.points()) {
            float x = (float) (p.x - camX), y = (float) (p.y - camY), z = (float) (p.z - camZ);
            if (p.pouring()) {
                upright(x, (float) (p.floor - camY), y, z, 0.02f, p.light, p.warm, STREAK, 0.8f);
                continue;
            }
            double since = p.since(time);
            double hang = p.hang();
            if (since < hang) {
                float size = 0.012f + 0.018f * (float) (since / hang);
                upright(x, y - 2f * size, y, z, size, p.light, p.warm, DROP, 1f);
            } else if (since < hang + p.fall()) {
                double t = since - hang;
                float head = y - (float) (0.5 * Drips.GRAVITY * t * t);
                // Stretched over the distance it falls in about a sixtieth of a second.
                float tail = Math.min(y, head + 0.03f + (float) (Drips.GRAVITY * t) / 60f);
                upright(x, head, tail, z, 0.015f, p.light, p.warm, STREAK, 1f);
            }
        }
        draw("Squall drips", view);
        Drips.drawn();
    }

    /** Closes the mesh a few frames from now, once no frame in flight may still draw it. */
    public static void retireLater(GpuMesh mesh) {
        RETIRED.add(new Retired(mesh, frames + RETIRE_FRAMES));
    }

    /** Uploads the quads built so far and draws them over the scene, behind what stands nearer. */
    private static void draw(String label, Matrix4f view) {
        int quadCount = used / 36;
        if (quadCount == 0) return;
        float[] data = quads;
        int floats = used;
        GpuMesh mesh = RawGl.mesh(label, true, quadCount * 4, w -> {
            for (int i = 0; i < floats; i += 9) {
                w.vertex(data[i], data[i + 1], data[i + 2], data[i + 3], data[i + 4],
                        data[i + 5], data[i + 6], data[i + 7], data[i + 8]);
            }
        });
        // Retired before drawing, so it is closed even if the draw throws.
        retireLater(mesh);
        RawGl.draw(RawGl.program("rain", "rain"), mesh, quadCount, 0, RawGl.Blend.TRANSLUCENT, true, view,
                new Vector4f(1f, 1f, 1f, OPACITY), new Vector3f(), new Matrix4f());
    }

    /**
     * A vertical quad turned toward the camera, from its head at y0 (v = 1) up to y1 (v = -1);
     * x and z are camera relative.
     */
    private static void upright(float x, float y0, float y1, float z, float half,
            float light, float warm, float shape, float alpha) {
        float d = (float) Math.sqrt(x * x + z * z);
        float px = d > 1e-4f ? -z / d * half : half;
        float pz = d > 1e-4f ? x / d * half : 0f;
        vertex(x - px, y0, z - pz, -1f, 1f, light, warm, shape, alpha);
        vertex(x + px, y0, z + pz, 1f, 1f, light, warm, shape, alpha);
        vertex(x + px, y1, z + pz, 1f, -1f, light, warm, shape, alpha);
        vertex(x - px, y1, z - pz, -1f, -1f, light, warm, shape, alpha);
    }

    /** A level quad reaching half to each side. */
    private static void flat(float x, float y, float z, float half,
            float light, float warm, float shape, float alpha) {
        vertex(x - half, y, z - half, -1f, -1f, light, warm, shape, alpha);
        vertex(x + half, y, z - half, 1f, -1f, light, warm, shape, alpha);
        vertex(x + half, y, z + half, 1f, 1f, light, warm, shape, alpha);
        vertex(x - half, y, z + half, -1f, 1f, light, warm, shape, alpha);
    }

    private static void vertex(float x, float y, float z, float u, float v,
            float light, float warm, float shape, float alpha) {
        if (used + 9 > quads.length) quads = Arrays.copyOf(quads, quads.length * 2);
        float[] q = quads;
        q[used] = x; q[used + 1] = y; q[used + 2] = z; q[used + 3] = u; q[used + 4] = v;
        q[used + 5] = light; q[used + 6] = warm; q[used + 7] = shape; q[used + 8] = alpha;
        used += 9;
    }

    /** A fixed 0..1 roll for slot i of column (x, z), the same every frame. */
    private static float hash(int x, int z, int i) {
        int h = x * 0x1f1f1f1f ^ z * 0x6c8e9cf5 ^ i * 0x2545f491;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 12;
        h *= 0x297a2d39;
        h ^= h >>> 15;
        return (h >>> 8) / (float) (1 << 24);
    }

    /** The remainder in [0, m), also for negative a. */
    private static double mod(double a, double m) {
        return (a % m + m) % m;
    }
}
