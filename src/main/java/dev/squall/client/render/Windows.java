package dev.squall.client.render;

import dev.squall.client.SquallClient;
import dev.squall.client.StormState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rain and frost on glass near the player: a mesh of sheets over glass panes and glass blocks,
 * rebuilt around an anchor block as the player moves, the world changes or time passes.
 */
public final class Windows {

    private static final Logger LOGGER = LoggerFactory.getLogger("squall");

    /** Horizontal and vertical half-extent of the block cube scanned around the player. */
    private static final int RADIUS = 16;
    private static final int HEIGHT = 8;

    /** How far a pane's sheets sit either side of the pane's centre. */
    private static final float PANE = 0.07f;

    /** How far sheets sit off the faces of a glass block. */
    private static final float FACE = 0.006f;

    /** Where an unconnected pane side ends. */
    private static final float POST_LOW = 0.4375f;
    private static final float POST_HIGH = 0.5625f;

    private static GpuMesh mesh;
    private static int quads;

    // The mesh is built relative to an anchor block and drawn with a model view offset to it.
    private static int anchorX, anchorY, anchorZ;
    private static int builtEdits;
    private static boolean builtFrost;
    /** Storm time of the last rebuild; the mesh is rebuilt at least every REBUILD_SECONDS. */
    private static double builtAt = -1e9;
    private static final double REBUILD_SECONDS = 2.0;
    private static ClientLevel builtFor;

    private static int draws;
    private static boolean broken;

    private Windows() { }

    public static boolean active() {
        if (!SkyPainter.active() || broken) return false;
        // && binds before ||, so frost alone turns this on even with rain on windows disabled.
        return SquallClient.config().rainOnWindows() && StormState.wetness > 0.05f || frost() > 0.02f;
    }

    public static float frost() {
        return SquallClient.config().frostedWindows() ? StormState.frost : 0f;
    }

    public static int draws() { return draws; }
    public static int quads() { return quads; }
    public static boolean broken() { return broken; }
    public static void drawn() { draws++; }
    public static GpuMesh mesh() { return mesh; }

    /**
     * Rebuilds the sheets near the player when needed. Returns whether there is anything to paint.
     */
    public static boolean prepare() {
        Minecraft mc = Minecraft.m_91087_();
        if (!active() || mc.f_91073_ == null || mc.f_91074_ == null) return false;

        try {
            BlockPos at = mc.f_91074_.m_20183_();
            // The scan reaches 16 around the anchor, so moving at most 2 still leaves at least 14
            // blocks covered on every side.
            boolean moved = Math.abs(at.m_123341_() - anchorX) > 2 || Math.abs(at.m_123343_() - anchorZ) > 2
                    || Math.abs(at.m_123342_() - anchorY) > 3;
            // In the frost check, > binds before !=, so whether frost is on now is compared with
            // whether it was on at the last build.
            if (mc.f_91073_ != builtFor || moved || Edits.generation() != builtEdits
                    || frost() > 0f != builtFrost
                    || StormState.time - builtAt > REBUILD_SECONDS
                    || StormState.time < builtAt) {
                rebuild(mc.f_91073_, at);
            }
            return mesh != null && quads > 0;
        } catch (RuntimeException e) {
            fail("building the window drops failed", e);
            return false;
        }
    }

    /** The given model view, shifted from the camera to the mesh anchor. */
    public static Matrix4f modelView(Matrix4f base, double camX, double camY, double camZ) {
        return new Matrix4f(base).translate(
                (float) (anchorX - camX), (float) (anchorY - camY), (float) (anchorZ - camZ));
    }

    /** packed.x = wetness, packed.y = rain, packed.z = time, packed.w = thunder. */
    public static Vector4f params() {
        return new Vector4f(StormState.wetness, StormState.rain,
                (float) (StormState.time % 3600.0), StormState.thunder);
    }

    public static void fail(String why, Throwable cause) {
        if (!broken) {
            broken = true;
            LOGGER.error("Squall turned off rain on windows: {}", why, cause);
        }
    }

    private static boolean glassPane(BlockState state) {
        return GlassPanes.is(state);
    }

    // Solid glass gets sheets across its whole faces.
    private static boolean glassBlock(BlockState state) {
        return state.m_204336_(BlockTags.f_13049_);
    }

    private static void rebuild(ClientLevel level, BlockPos at) {
        // The mesh is cleared before the scan, so a scan that throws leaves no old mesh to draw.
        if (mesh != null) { RainPainter.retireLater(mesh); mesh = null; }
        anchorX = at.m_123341_(); anchorY = at.m_123342_(); anchorZ = at.m_123343_();
        builtAt = StormState.time;
        builtEdits = Edits.generation(); builtFrost = frost() > 0f; builtFor = level;

        // One record per face: block x, y, z, axis (0 = Z, 1 = X), plane offset, exposed,
        // frost, and the start and end of the sheet along the face.
        List<float[]> planes = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // 17 layers times 33 times 33 gives 18513 block lookups per rebuild.
        for (int dy = -HEIGHT; dy <= HEIGHT; dy++) {
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    pos.m_122178_(anchorX + dx, anchorY + dy, anchorZ + dz);
                    BlockState state = level.m_8055_(pos);

                    if (glassPane(state)) {
                        // A pane with east/west connections, or with none at all, gets sheets
                        // facing Z; one with north/south connections gets sheets facing X.
                        boolean alongX = state.m_61143_(BlockStateProperties.f_61369_)
                                || state.m_61143_(BlockStateProperties.f_61371_);
                        boolean alongZ = state.m_61143_(BlockStateProperties.f_61368_)
                                || state.m_61143_(BlockStateProperties.f_61370_);
                        // A pane with connections both ways gets both sheets.
                        if (alongX || !alongZ) {
                            addPlane(level, planes, pos, Direction.Axis.Z, 0.5f - PANE, 0.5f + PANE,
                                    state.m_61143_(BlockStateProperties.f_61371_) ? 0f : POST_LOW,
                                    state.m_61143_(BlockStateProperties.f_61369_) ? 1f : POST_HIGH, false);
                        }
                        if (alongZ) {
                            addPlane(level, planes, pos, Direction.Axis.X, 0.5f - PANE, 0.5f + PANE,
                                    state.m_61143_(BlockStateProperties.f_61368_) ? 0f : POST_LOW,
                                    state.m_61143_(BlockStateProperties.f_61370_) ? 1f : POST_HIGH, false);
                        }
                    } else if (glassBlock(state)) {
                        // Offset by FACE so the sheets do not share a plane with the block's own
                        // faces.
                        addPlane(level, planes, pos, Direction.Axis.Z, -FACE, 1f + FACE, 0f, 1f, true);
                        addPlane(level, planes, pos, Direction.Axis.X, -FACE, 1f + FACE, 0f, 1f, true);
                    }
                }
            }
        }

        // Each record becomes exactly one quad.
        quads = planes.size();
        if (quads == 0) return;

        // Four corners a face, in quad order, with world coordinates as UV.
        mesh = Meshes.mesh("Squall window drops", true, quads * 4, w -> {
            for (float[] p : planes) {
                int x = (int) p[0], y = (int) p[1], z = (int) p[2];
                // An axis flag of 0 means Z: the sheet lies at a fixed z and spans x.
                boolean facingZ = p[3] < 0.5f;
                float plane = p[4], along0 = p[7], along1 = p[8];
                // Positions relative to the anchor keep float vertices small; UVs use world
                // coordinates so the pattern carries on across neighbouring blocks.
                float x0 = x - anchorX, y0 = y - anchorY, z0 = z - anchorZ;
                if (facingZ) {
                    corner(w, x0 + along0, y0, z0 + plane, x + along0, y, p);
                    corner(w, x0 + along1, y0, z0 + plane, x + along1, y, p);
                    corner(w, x0 + along1, y0 + 1f, z0 + plane, x + along1, y + 1, p);
                    corner(w, x0 + along0, y0 + 1f, z0 + plane, x + along0, y + 1, p);
                } else {
                    corner(w, x0 + plane, y0, z0 + along0, z + along0, y, p);
                    corner(w, x0 + plane, y0, z0 + along1, z + along1, y, p);
                    corner(w, x0 + plane, y0 + 1f, z0 + along1, z + along1, y + 1, p);
                    corner(w, x0 + plane, y0 + 1f, z0 + along0, z + along0, y + 1, p);
                }
            }
        });
    }

    /** Adds a record for each shown face of a block along one axis, if it can take rain or frost. */
    private static void addPlane(
            ClientLevel level, List<float[]> planes, BlockPos pos, Direction.Axis axis, float nearPlane,
            float farPlane, float along0, float along1, boolean solid) {
        // The far face looks along this direction and the near face looks the opposite way.
        Direction positive = axis == Direction.Axis.Z ? Direction.SOUTH : Direction.EAST;
        Biome biome = level.m_204166_(pos).m_203334_();
        if (!biome.m_264473_()) return;

        // A glass block face against a neighbour that covers it gets no sheet.
        boolean farFace = !solid || !covered(level, pos, positive);
        boolean nearFace = !solid || !covered(level, pos, positive.m_122424_());
        // A glass block whose faces on both sides are covered adds nothing.
        if (!farFace && !nearFace) return;

        boolean farExposed = farFace && open(level, pos, positive, solid);
        boolean nearExposed = nearFace && open(level, pos, positive.m_122424_(), solid);

        // Cold glass frosts over even where no sky is open beside it.
        boolean iced = biome.m_47554_() < 0.15f;
        // Kept if either face is open to the sky, or if cold glass may frost while frost is on.
        if (!(farExposed || nearExposed) && !(iced && frost() > 0f)) return;

        float axisFlag = axis == Direction.Axis.Z ? 0f : 1f;
        float frostFlag = iced ? 1f : 0f;
        if (nearFace) {
            // Iced glass is never marked exposed, so it gets frost and no rain. Both records share
            // the same span.
            planes.add(new float[] { pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), axisFlag, nearPlane, nearExposed && !iced ? 1f : 0f, frostFlag, along0, along1 });
        }
        if (farFace) {
            planes.add(new float[] { pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), axisFlag, farPlane, farExposed && !iced ? 1f : 0f, frostFlag, along0, along1 });
        }
    }

    /** Whether the neighbour on that side covers the face turned toward it. */
    private static boolean covered(ClientLevel level, BlockPos pos, Direction side) {
        BlockPos next = pos.m_121945_(side);
        return level.m_8055_(next).m_60783_(level, next, side.m_122424_());
    }

    /**
     * Whether that side is open to the sky: for a glass block the neighbour must be empty of
     * collision and see the sky; for a pane the neighbour or the block past it must see the sky.
     */
    private static boolean open(ClientLevel level, BlockPos pos, Direction side, boolean solid) {
        BlockPos next = pos.m_121945_(side);
        if (solid) {
            return level.m_8055_(next).m_60812_(level, next).m_83281_() && level.m_45527_(next);
        }
        // A pane counts as open if the sky is seen one or two blocks out.
        return level.m_45527_(next) || level.m_45527_(pos.m_5484_(side, 2));
    }

    /** One vertex: world coordinates as UV, and the record's exposed, frost and span as colour. */
    private static void corner(MeshWriter w, float x, float y, float z, float worldU, float worldV, float[] p) {
        w.vertex(x, y, z, worldU, worldV, p[5], p[6], p[7], p[8]);
    }
}
