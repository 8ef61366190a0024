package dev.squall.client.render;

import dev.squall.client.Drips;
import dev.squall.client.Footsteps;
import dev.squall.client.StormState;
import dev.squall.client.Strikes;
import dev.squall.core.Quality;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws wet ground, windows, haze, rain, drips and the light of close strikes
 * straight through GL onto the main buffer. Coordinates are camera relative,
 * the view already has the camera position removed.
 */
public final class GlWetPass {

    private static final Logger LOGGER = LoggerFactory.getLogger("squall");

    /** The glow target is a quarter of the screen on each side. */
    private static final int GLOW_SCALE = 4;

    /** Copies of the main colour and depth, taken before drawing. */
    private static final RawGl.Target COPY = new RawGl.Target();
    private static final RawGl.Target DEPTH = new RawGl.Target();
    private static final RawGl.Target GLOW = new RawGl.Target();
    /** Ripple rings from footsteps and drops, sampled by the wet pass. */
    private static final RawGl.Target WAVES = new RawGl.Target();
    /** The main buffer wrapped once. */
    private static final RawGl.Attached MAIN = new RawGl.Attached();
    /** The full screen rectangle the screen pipelines draw. */
    private static GpuMesh screen;
    /** WAVES was cleared and nothing was drawn into it. */
    private static boolean wavesClear;
    /**
     * Each broken flag turns its part off for good. Nothing in this class ever clears them.
     */
    private static boolean wavesBroken;
    private static boolean windowBroken;
    /** Lightning off once drawing it has gone wrong. */
    private static boolean strikeBroken;

    private static boolean wetBroken;
    private static int failures;
    /**
     * The number of frames still to skip before the next try.
     */
    private static int retryIn;
    /** The reflectable world around the camera. */
    private static int worldMap;
    private static IntBuffer worldPixels;
    /**
     * -1 means no complete map has been uploaded.
     */
    private static int worldMapGeneration = -1;
    /** The generation the current fill belongs to, -1 when none. */
    private static int fillGeneration = -1;
    /**
     * The next row to fill. It resumes across frames while fillGeneration is unchanged.
     */
    private static int fillRow;
    /** The anchor the map on screen was built at. */
    private static int[] worldMapAnchor;
    /** The level it was built for, even at the same anchor another world is not. */
    private static Object worldMapLevel;
    /** The model set the map was built with. */
    private static Object worldMapModels;
    private static boolean mapBroken;
    /**
     * Per-fill caches. They are cleared at every new generation and after each finished fill.
     */
    private static final Map<BlockState, int[]> SPRITES = new HashMap<>();
    private static final Map<BlockState, int[]> BOX_LISTS = new HashMap<>();
    private static boolean releaseHooked;

    private GlWetPass() {
    }

    /**
     * Draws the whole pass once per frame. A failure anywhere falls back to vanilla rain and skips
     * whole frames before trying again. A success resets the failure count.
     */
    public static void run(double camX, double camY, double camZ, Matrix4f view, Matrix4f projection) {
        if (!RawGl.usable()) {
            RainPainter.passDown(true);
            return;
        }
        // Skipped frames draw nothing and leave passDown as it was, which is true after a failure.
        if (retryIn > 0) {
            retryIn--;
            return;
        }
        try (RawGl.Frame frame = new RawGl.Frame()) {
            RawGl.projection(projection);
            draw(camX, camY, camZ, view);
            if (failures > 0) {
                LOGGER.info("Squall drawing works again after {} failed tries", failures);
            }
            failures = 0;
            RainPainter.passDown(false);
        } catch (RuntimeException e) {
            // Forget the wrapped main buffer so the next frame binds it afresh.
            MAIN.forget();
            RainPainter.passDown(true);
            // The wait doubles with each failure: one failure skips 2 frames and five skip 32.
            // From ten failures on, 1 << 10 = 1024 is capped, so the wait stays at 600.
            failures++;
            // Back off exponentially, waiting at most 600 frames.
            retryIn = Math.min(600, 1 << Math.min(failures, 10));
            if (failures == 1) {
                LOGGER.error("Squall could not draw puddles, haze and rain this frame,"
                        + " showing vanilla rain until it works again", e);
            } else if (Integer.bitCount(failures) == 1) {
                LOGGER.warn("Squall drawing failed {} times in a row: {}", failures, e.toString());
            }
        }
    }

    private static void draw(double camX, double camY, double camZ, Matrix4f view) {
        boolean wet = !wetBroken && WetGround.prepare();
        boolean hazy = Haze.active();
        boolean windows = !windowBroken && Windows.prepare();
        double[] strike = !strikeBroken && Strikes.active() ? Strikes.flash(StormState.time) : null;
        boolean rain = RainPainter.queued() || Drips.active();
        // With nothing to draw, no buffer is bound or copied.
        if (!wet && !hazy && !windows && strike == null && !rain) {
            return;
        }

        int color = GlTextures.mainColor();
        int depth = GlTextures.mainDepth();
        int[] size = RawGl.sizeOf(color);
        int width = size[0];
        int height = size[1];
        // Rain alone needs nothing copied, it only paints onto what is already
        // there, so the two targets and the glow go untouched.
        int main = MAIN.bind(color, depth);
        if (wet || hazy || windows || strike != null) {
            COPY.ensure(width, height, GL11.GL_RGBA8, 0);
            DEPTH.ensure(width, height, GL30.GL_R32F, 0);
            GLOW.ensure(Math.max(1, width / GLOW_SCALE), Math.max(1, height / GLOW_SCALE),
                    GL11.GL_RGBA8, 0);
            // Compared before ensure, which may resize the target to the new size.
            if (WAVES.width != width || WAVES.height != height) {
                wavesClear = false; // a resized target has to be cleared again
            }
            WAVES.ensure(width, height, GL30.GL_RGBA16F, 0);
            RawGl.copyColor(main, COPY.fbo, width, height);
            // Everything that samples the depth copy is skipped this frame. Only the wet ground is
            // turned off for good here. Rain still draws.
            if (!copyDepth(depth, width, height)) {
                wetBroken = true;
                WetGround.fail("the depth copy shader did not compile", null);
                Haze.fail("the depth copy shader did not compile", null);
                wet = false;
                hazy = false;
                windows = false;
                strike = null;
            }
        }
        // Runs before the wet and haze passes because both sample GLOW.
        if (hazy || wet) {
            drawGlow();
        }
        if (wet) {
            // The ripples must be in WAVES before drawWet samples them.
            drawWaves(view, camX, camY, camZ, width, height);
            if (!mapBroken) {
                try {
                    // A 2 ms budget for building the map this frame.
                    long until = System.nanoTime() + WetGround.BUILD_BUDGET_NANOS;
                    if (WetGround.updateMap(until)) {
                        uploadWorldMap(until);
                    }
                } catch (RuntimeException e) {
                    // Only off-screen reflections stop. The wet pass keeps drawing with GLOW
                    // standing in for World.
                    mapBroken = true;
                    WetGround.forgetMap();
                    releaseWorldMap();
                    LOGGER.error("Squall turned off reflections of blocks off screen:"
                            + " building them failed", e);
                }
            }
        }

        // The glow, waves and depth passes left their own target bound, so the main buffer is
        // bound again.
        RawGl.target(MAIN.bind(color, depth), width, height);
        if (wet) {
            drawWet(view, camX, camY, camZ);
        }
        if (windows) {
            drawWindows(view, camX, camY, camZ);
        }
        if (hazy) {
            drawHaze(view);
        }
        // Rain and drips go over the wet ground, windows and haze. None of them appear in COPY,
        // which was taken first.
        RainPainter.drawQueued(null, view, camX, camY, camZ);
        RainPainter.drawDrips(null, view, camX, camY, camZ);
        if (strike != null) {
            drawStrike(view, camX, camY, camZ, strike);
        }
    }

    private static void drawWet(Matrix4f view, double camX, double camY, double camZ) {
        try {
            // A missing program turns the wet ground off for the rest of the session.
            RawGl.Program program = RawGl.program("wet", "wet_ssr");
            if (program == null) {
                wetBroken = true;
                WetGround.fail("its shader did not compile", null);
                return;
            }
            Matrix4f sky = WetGround.sky(COPY.width, COPY.height);
            // Without a map matching the current level the shift is switched
            // off rather than pointing at old texels.
            sky.m23(!mapBroken && worldMap != 0 && worldMapAnchor != null
                    && WetGround.map() != null && worldMapLevel == WetGround.mapLevel()
                    ? WetGround.mapShift(worldMapAnchor[0], worldMapAnchor[1], worldMapAnchor[2]) : 0);
            RawGl.draw(program, WetGround.mesh(), WetGround.quads(), 0,
                    RawGl.Blend.NONE, true,
                    WetGround.modelView(view, camX, camY, camZ), WetGround.params(),
                    WetGround.shape(), sky,
                    new RawGl.Sampler("SceneColor", COPY.color, RawGl.Filter.LINEAR),
                    new RawGl.Sampler("SceneDepth", DEPTH.color, RawGl.Filter.NEAREST),
                    new RawGl.Sampler("Glow", GLOW.color, RawGl.Filter.LINEAR),
                    new RawGl.Sampler("Waves", WAVES.color, RawGl.Filter.LINEAR),
                    // The glow texture stands in until the map exists.
                    new RawGl.Sampler("World", worldMap != 0 ? worldMap : GLOW.color, RawGl.Filter.NEAREST),
                    new RawGl.Sampler("Atlas", GlTextures.blockAtlas(), RawGl.Filter.ATLAS),
                    new RawGl.Sampler("Lightmap", GlTextures.lightmap(), RawGl.Filter.LINEAR));
            WetGround.drawn();
        } catch (RuntimeException e) {
            wetBroken = true;
            WetGround.fail("drawing failed", e);
        }
    }

    private static void drawWindows(Matrix4f view, double camX, double camY, double camZ) {
        try {
            RawGl.Program program = RawGl.program("wet", "window");
            if (program == null) {
                windowBroken = true;
                Windows.fail("its shader did not compile", null);
                return;
            }
            // A fresh Matrix4f is identity. Only the screen size in m20 and m21 and the frost in
            // m00 are changed.
            Matrix4f extra = new Matrix4f()
                    .m20(COPY.width).m21(COPY.height).m00(Windows.frost());
            RawGl.draw(program, Windows.mesh(), Windows.quads(), 0,
                    RawGl.Blend.TRANSLUCENT, true, Windows.modelView(view, camX, camY, camZ),
                    Windows.params(), new Vector3f(), extra,
                    new RawGl.Sampler("SceneColor", COPY.color, RawGl.Filter.LINEAR));
            Windows.drawn();
        } catch (RuntimeException e) {
            windowBroken = true;
            Windows.fail("drawing failed", e);
        }
    }

    private static void drawHaze(Matrix4f view) {
        try {
            RawGl.Program program = RawGl.program("screen", "haze");
            // No flag is set here. Whether haze stays off is up to Haze.fail.
            if (program == null) {
                Haze.fail("its shader did not compile", null);
                return;
            }
            ensureScreen();
            float[] tint = Haze.tint();
            Vector4f color = new Vector4f(tint[0], tint[1], tint[2], Haze.density());
            Vector3f amounts = new Vector3f(Haze.most(), Haze.sky(), Haze.glow());
            Matrix4f extra = new Matrix4f()
                    .m00(Haze.flash()).m01(Haze.vignette())
                    .m10(1.0F / GLOW.width).m11(1.0F / GLOW.height);
            RawGl.draw(program, screen, 1, 0, RawGl.Blend.PREMULTIPLIED, false, view,
                    color, amounts, extra,
                    new RawGl.Sampler("SceneDepth", DEPTH.color, RawGl.Filter.NEAREST),
                    new RawGl.Sampler("Glow", GLOW.color, RawGl.Filter.LINEAR));
            Haze.drawn();
        } catch (RuntimeException e) {
            Haze.fail("drawing failed", e);
        }
    }

    private static void drawStrike(Matrix4f view, double camX, double camY, double camZ, double[] strike) {
        try {
            RawGl.Program program = RawGl.program("screen", "strike");
            if (program == null) {
                strikeBroken = true;
                LOGGER.error("Squall turned off the light of close strikes: the shader did not compile");
                return;
            }
            ensureScreen();
            // The first three values are a world position, made camera relative and moved into
            // view space. The fourth value becomes the colour's alpha.
            Vector4f at = view.transform(new Vector4f((float) (strike[0] - camX),
                    (float) (strike[1] - camY), (float) (strike[2] - camZ), 1.0F));
            RawGl.draw(program, screen, 1, 0, RawGl.Blend.LIGHTEN, false, view,
                    new Vector4f(0.82F, 0.88F, 1.0F, (float) strike[3]),
                    new Vector3f(at.x, at.y, at.z), new Matrix4f(),
                    new RawGl.Sampler("SceneDepth", DEPTH.color, RawGl.Filter.NEAREST));
            Strikes.lit();
        } catch (RuntimeException e) {
            strikeBroken = true;
            LOGGER.error("Squall turned off the light of close strikes: drawing failed", e);
        }
    }

    private static void drawGlow() {
        try {
            RawGl.Program program = RawGl.program("screen", "glow");
            if (program == null) {
                Haze.fail("the glow shader did not compile", null);
                return;
            }
            ensureScreen();
            Quality quality = WetGround.quality();
            // Below 0.001 the target is only cleared.
            boolean on = Haze.glow() > 0.001F;
            RawGl.target(GLOW.fbo, GLOW.width, GLOW.height);
            // Always cleared, so a frame without glow leaves nothing stale here.
            RawGl.clear(0.0F, 0.0F, 0.0F, 1.0F);
            if (on) {
                Vector4f taps = new Vector4f(quality.glowTight, quality.glowWide, 0.0F, 0.0F);
                RawGl.draw(program, screen, 1, 0, RawGl.Blend.NONE, false,
                        new Matrix4f(), taps, new Vector3f(), new Matrix4f(),
                        new RawGl.Sampler("SceneColor", COPY.color, RawGl.Filter.LINEAR));
            }
        } catch (RuntimeException e) {
            Haze.fail("drawing the glow failed", e);
        }
    }

    /**
     * Ripple rings for footsteps and for the drops they threw that have landed,
     * drawn into WAVES for the wet pass to sample.
     */
    private static void drawWaves(Matrix4f view, double camX, double camY, double camZ, int width, int height) {
        List<Footsteps.Step> steps = Footsteps.steps();
        // Nothing to draw over a target that is already clear.
        if (steps.isEmpty() && wavesClear || wavesBroken) {
            return;
        }
        try {
            RawGl.Program program = RawGl.program("wet", "waves");
            if (program == null) {
                wavesBroken = true;
                LOGGER.error("Squall turned off waves from footsteps: the shader did not compile");
                return;
            }

            double time = StormState.time;
            List<float[]> rings = new ArrayList<>();
            for (Footsteps.Step s : steps) {
                // Clamped so a step stamped later than the storm time counts as age zero.
                float age = (float) Math.max(0.0, time - s.time);
                rings.add(new float[]{s.x, s.y, s.z, age, s.force, s.seed, s.size});
                // Drops that landed within the last second make rings where
                // they came down.
                for (float[] drop : s.drops) {
                    float since = age - Footsteps.Step.flight(drop);
                    // The negated test also skips a NaN.
                    if (!(since > 0.0f) || since >= 1.0f) {
                        continue;
                    }
                    // The drop has flown this long. Its ring sits where the horizontal motion in
                    // [3] and [5] carried it, at the step's height.
                    float flight = age - since;
                    rings.add(new float[]{drop[0] + drop[3] * flight, s.y,
                            drop[2] + drop[5] * flight, since,
                            0.0f, drop[0] * 7.3f % 1.0f, 0.2f + drop[6] * 12.0f});
                }
            }

            RawGl.target(WAVES.fbo, width, height);
            RawGl.clear(0.0F, 0.0F, 0.0F, 0.0F);
            GpuMesh mesh = null;
            if (!rings.isEmpty()) {
                // Four corners per ring, drawn as rings.size() quads.
                mesh = RawGl.mesh("Squall waves", true, rings.size() * 4, w -> {
                    for (float[] ring : rings) {
                        // The quad reaches 1.2 times the ring size on each side. The age is
                        // halved, so 1.0 s reaches the shader as 0.5.
                        float half = 1.2F * ring[6];
                        float halvedAge = ring[3] / 2.0F;
                        float x = (float) (ring[0] - camX);
                        float y = (float) (ring[1] + 0.012 - camY);
                        float z = (float) (ring[2] - camZ);
                        w.vertex(x - half, y, z - half, -half, -half, halvedAge, ring[4], ring[5], ring[6]);
                        w.vertex(x + half, y, z - half, half, -half, halvedAge, ring[4], ring[5], ring[6]);
                        w.vertex(x + half, y, z + half, half, half, halvedAge, ring[4], ring[5], ring[6]);
                        w.vertex(x - half, y, z + half, -half, half, halvedAge, ring[4], ring[5], ring[6]);
                    }
                });
                RawGl.draw(program, mesh, rings.size(), 0, RawGl.Blend.ADDITIVE, false, view,
                        new Vector4f(1.0F), new Vector3f(), new Matrix4f(),
                        new RawGl.Sampler("SceneDepth", DEPTH.color, RawGl.Filter.NEAREST));
                // The mesh is retired later rather than freed right away.
                RainPainter.retireLater(mesh);
            }
            // Each step adds a ring, so the mesh is null exactly when there were no steps. Only
            // then can the next frame skip.
            wavesClear = mesh == null;
        } catch (RuntimeException e) {
            wavesBroken = true;
            LOGGER.error("Squall turned off waves from footsteps: drawing failed", e);
        }
    }

    /**
     * Returns false only when the program is missing. A drawing error goes up to run and fails the
     * whole frame.
     */
    private static boolean copyDepth(int depth, int width, int height) {
        RawGl.Program program = RawGl.program("screen", "depth_copy");
        if (program == null) {
            return false;
        }
        ensureScreen();
        RawGl.target(DEPTH.fbo, width, height);
        RawGl.draw(program, screen, 1, 0, RawGl.Blend.NONE, false,
                new Matrix4f(), new Vector4f(1), new Vector3f(), new Matrix4f(),
                new RawGl.Sampler("Depth", depth, RawGl.Filter.NEAREST));
        return true;
    }

    /** The full screen quad that the screen pipelines cover with. */
    private static void ensureScreen() {
        // Built once and kept for every later frame.
        if (screen == null) {
            screen = RawGl.mesh("Squall screen", false, 4, w -> {
                w.vertex(-1.0F, -1.0F, 0.0F);
                w.vertex(1.0F, -1.0F, 0.0F);
                w.vertex(1.0F, 1.0F, 0.0F);
                w.vertex(-1.0F, 1.0F, 0.0F);
            });
        }
    }

    /**
     * Fills the world map texture one row at a time within a time budget.
     *
     * <p>The deadline is checked between rows. Without an anchor for the
     * current level there is no deadline at all. The texture is uploaded once
     * the fill completes, the previous contents stay on screen until then.
     */
    private static void uploadWorldMap(long budgetEnd) {
        // Each of the 2048 rows holds 64 cells. For each cell there are 64-wide columns for the
        // cell, 2 × FACES face sprites, a shape or box marker, and eight words of boxes or mask.
        int size = WetGround.MAP_SIZE;
        int faces = BlockFaces.FACES;
        int width = size * (2 + faces * 2 + BlockFaces.BOXES);
        int height = 2048;
        if (worldMap == 0) {
            // The texture and the pixel buffer are made and freed together. The release hook is
            // registered only once.
            worldMap = RawGl.texture(0, width, height);
            worldPixels = MemoryUtil.memAllocInt(width * height);
            if (!releaseHooked) {
                releaseHooked = true;
                WetGround.onMapRelease(GlWetPass::releaseWorldMap);
            }
        }
        Minecraft mc = Minecraft.m_91087_();
        // A new model set invalidates everything computed from the old one,
        // including a fill already under way, started with the old models.
        Object models = BlockQuads.models();
        if (worldMapModels != null && worldMapModels != models) {
            worldMapGeneration = -1;
            fillGeneration = -1;
            worldMapAnchor = null;
        }
        int generation = WetGround.mapGeneration();
        // This generation is already on the texture.
        if (generation == worldMapGeneration) {
            return;
        }
        long start = System.nanoTime();
        // A new generation restarts at row 0 and overwrites the old rows in the reused buffer.
        if (fillGeneration != generation) {
            fillGeneration = generation;
            fillRow = 0;
            SPRITES.clear();
            BOX_LISTS.clear();
        }
        // A fill with no map of this level on screen runs to the end, a
        // rebuild over an existing anchor honours the budget.
        long until = worldMapAnchor == null || worldMapLevel != WetGround.mapLevel()
                ? Long.MAX_VALUE : budgetEnd;
        int[] cells = WetGround.map();
        BlockState[] states = WetGround.mapStates();
        int[] shapes = WetGround.mapShapes();
        long[] masks = WetGround.mapMasks();
        int[] atlasSize = RawGl.sizeOf(GlTextures.blockAtlas());
        int atlasWidth = atlasSize[0];
        int atlasHeight = atlasSize[1];
        // The deadline is checked after a row, so every call fills at least one row.
        while (fillRow < height) {
            int y = fillRow++;
            int row = y * width;
            for (int x = 0; x < size; x++) {
                int i = x + y * size;
                int cell = cells[i];
                int[] faceSprites = BlockFaces.NO_FACES;
                BlockState state = states[i];
                if (state != null) {
                    // A failing state caches NO_FACES too, so it is not retried until the caches
                    // are cleared.
                    faceSprites = SPRITES.computeIfAbsent(state,
                            s -> {
                                try {
                                    return BlockFaces.facesOf(BlockQuads.of(s), BlockQuads.particle(s),
                                            atlasWidth, atlasHeight);
                                } catch (RuntimeException e) {
                                    return BlockFaces.NO_FACES;
                                }
                            });
                    // Only blocks with a sprite get the tint folded into the cell.
                    if (faceSprites[0] != 0) {
                        int tint = 0xFFFFFF;
                        try {
                            int found = BlockQuads.tint(state,
                                    WetGround.mapPos(x, y / size, y % size));
                            // -1 means the block gives no tint.
                            if (found != -1) {
                                tint = found;
                            }
                        } catch (RuntimeException e) {
                            // Untinted base colour.
                        }
                        // Stored as BGR under the cell's top byte, no channel at zero.
                        int r = Math.max(1, (tint >> 16) & 0xFF);
                        int g = Math.max(1, (tint >> 8) & 0xFF);
                        int b = Math.max(1, tint & 0xFF);
                        cell = (cell & 0xFF000000) | (b << 16) | (g << 8) | r;
                    }
                }
                worldPixels.put(row + x, cell);
                for (int f = 0; f < faces * 2; f++) {
                    // Face sprite f goes to column 1 + f, one 64-wide stride apart.
                    worldPixels.put(row + x + size * (1 + f), faceSprites[f]);
                }
                // Cells with a shape store the block's boxes when it has any.
                int[] boxes = BlockFaces.NO_BOXES;
                if (state != null && shapes[i] != 0) {
                    boxes = BOX_LISTS.computeIfAbsent(state,
                            s -> {
                                try {
                                    return BlockFaces.boxesOf(BlockQuads.of(s));
                                } catch (RuntimeException e) {
                                    return BlockFaces.NO_BOXES;
                                }
                            });
                }
                if (boxes.length > 0) {
                    // Marker and count, then up to eight boxes.
                    worldPixels.put(row + x + size * (1 + faces * 2), 0x03000000 | boxes.length);
                    for (int k = 0; k < BlockFaces.BOXES; k++) {
                        worldPixels.put(row + x + size * (2 + faces * 2 + k),
                                k < boxes.length ? boxes[k] : 0);
                    }
                } else {
                    // Without boxes, the shape code comes first, then the 64-bit mask as its low
                    // and then high int. The last six words are zeroed so no earlier fill shows
                    // through.
                    worldPixels.put(row + x + size * (1 + faces * 2), shapes[i]);
                    long mask = masks[i];
                    worldPixels.put(row + x + size * (2 + faces * 2), (int) mask);
                    worldPixels.put(row + x + size * (3 + faces * 2), (int) (mask >>> 32));
                    for (int k = 2; k < BlockFaces.BOXES; k++) {
                        worldPixels.put(row + x + size * (2 + faces * 2 + k), 0);
                    }
                }
            }
            if (System.nanoTime() > until) {
                break;
            }
        }
        if (fillRow < height) {
            // Resume next frame, leaving the previous anchor's data on screen.
        } else {
            // The puts use absolute indices, and the upload reads from position 0.
            worldPixels.position(0);
            RawGl.upload(worldMap, 0, width, height, worldPixels);
            worldMapGeneration = generation;
            worldMapAnchor = WetGround.mapAnchor();
            worldMapLevel = WetGround.mapLevel();
            worldMapModels = models;
            SPRITES.clear();
            BOX_LISTS.clear();
        }
        // The time is recorded for partial fills as well.
        WetGround.timeUpload(System.nanoTime() - start);
        // No level loaded any more: free the map.
        if (mc.f_91073_ == null) {
            releaseWorldMap();
        }
    }

    /** Frees the map texture and its pixel buffer and resets the fill state. */
    private static void releaseWorldMap() {
        // Safe to call again. A second call only resets the state that is already reset.
        if (worldMap != 0) {
            RawGl.deleteTexture(worldMap);
            worldMap = 0;
        }
        if (worldPixels != null) {
            MemoryUtil.memFree(worldPixels);
            worldPixels = null;
        }
        worldMapGeneration = -1;
        fillGeneration = -1;
        worldMapAnchor = null;
        worldMapLevel = null;
        worldMapModels = null;
        SPRITES.clear();
        BOX_LISTS.clear();
    }
}
