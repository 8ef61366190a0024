package dev.squall.client;

import dev.squall.client.render.SkyPainter;
import dev.squall.config.SquallConfig;
import dev.squall.core.Puddles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Anything walking on puddles throws a little splash.
 */
public final class Footsteps
{
    /** Gravity pulling the thrown drops down. */
    public static final float GRAVITY = 9.8F;

    /** Only walkers within this many blocks of the player throw splashes. */
    private static final double REACH = 16.0;
    /** Distance between two splashes, per unit of walker size. */
    private static final double STRIDE = 0.85;
    /**
     * Seconds a splash is kept; tick() drops it once StormState.time has moved this far past its
     * impact.
     */
    private static final double STEP_LIFE = 1.8;
    /**
     * Cap on live splashes. While the cap is reached, walkers get their stride distance reset
     * instead of queueing a step.
     */
    private static final int MOST_STEPS = 48;

    /**
     * One step splash, frozen at the moment of impact, with the drops it
     * throws computed up front.
     */
    public static final class Step
    {
        /** Foot position. */
        public final float x, y, z;
        /**
         * StormState.time at impact. A splash whose time is later than the current time is dropped
         * as stale.
         */
        public final double time;
        /** How hard the foot came down, from 0 to 1. */
        public final float force;
        /**
         * Brightness from Light.bright at the foot, from 0 to 1.
         */
        public final float light;
        /**
         * Random value in [0, 1) per splash.
         */
        public final float seed;
        /** Thrown by the local player. */
        public final boolean player;
        /** Size multiplier (bigger walkers throw bigger splashes). */
        public final float size;
        /** Drops as {x,y,z,vx,vy,vz,radius}. */
        public final float[][] drops;
        /** Set once this splash has been picked up for sound. */
        public boolean heard;

        Step(float x, float y, float z, double time, float force, float light,
            float seed, boolean player, float size, float[][] drops)
        {
            this.x = x; this.y = y; this.z = z;
            this.time = time;
            this.force = force;
            this.light = light;
            this.seed = seed;
            this.player = player;
            this.size = size;
            this.drops = drops;
        }

        /** How long a drop stays in the air, in seconds. */
        public static float flight(float[] drop)
        {
            float vy = drop[4];
            // Solves vy·t − g·t²/2 = −0.01 for t, since drops start 0.01 above the foot and land
            // back at foot level (0.196 = 2·9.8·0.01). Example: vy 0.45 gives (0.45 + 0.631) / 9.8
            // ≈ 0.11 s.
            return (vy + (float)Math.sqrt(vy * vy + 0.196F)) / GRAVITY;
        }
    }

    private static final Random RANDOM = new Random();
    /**
     * steps() hands out this list itself, not a copy.
     */
    private static final List<Step> STEPS = new ArrayList<>();
    /** Entity → {x, z, distance walked, stride side, y, on ground, drop height}. */
    private static final Map<Entity, double[]> WALKED = new WeakHashMap<>();
    /** Splashes thrown so far. */
    private static int stepped;

    private Footsteps()
    {
    }

    public static List<Step> steps()
    {
        return STEPS;
    }

    public static int stepped()
    {
        return stepped;
    }

    public static boolean active()
    {
        SquallConfig config = SquallClient.config();
        // Below 0.05 puddle level, no splashes are thrown at all.
        return SkyPainter.active() && config.wetGround()
            && config.splashingSteps() && StormState.puddles > 0.05F;
    }

    /** Puddle-wet ground under world coordinates: deep enough puddle noise,
        standing on the top surface and out in the rain. */
    public static boolean puddleAt(ClientLevel level, double x, double y, double z)
    {
        float threshold = Puddles.threshold(StormState.puddles,
            SquallClient.config().puddles());

        // Depth must clear the threshold by 0.02, so the faint rim of a puddle throws nothing.
        if (Puddles.depth((float)x, (float)z) <= threshold + 0.02F)
        {
            return false;
        }

        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
            (int)Math.floor(x), (int)Math.floor(z));

        // The foot must be within 0.2 of the column's MOTION_BLOCKING height, so feet under a roof
        // or in mid-air never splash.
        return Math.abs(top - y) < 0.2 && Surroundings.rainFalls(level, BlockPos.m_274561_(x, y, z));
    }

    /**
     * The drops one step throws: a fan aimed along the walker's heading, or
     * every way at once for a landing.
     */
    private static float[][] throwDrops(float x, float y, float z, float ux, float uz, float force, float size)
    {
        float big = Math.max(0.4F, Math.min(1.8F, size));
        // With size clamped to 0.4–1.8, this gives 3 drops (small, soft) up to 29 (force 1, size
        // 1.8).
        int count = Math.max(2, Math.round((7 + force * 9) * big));
        float[][] drops = new float[count][];
        // A zero heading marks a landing; its drops go all round.
        boolean around = ux == 0 && uz == 0;

        for (int i = 0; i < count; i++)
        {
            float ax, az;

            if (around)
            {
                double angle = RANDOM.nextDouble() * Math.PI * 2;
                ax = (float)Math.cos(angle);
                az = (float)Math.sin(angle);
            }
            else
            {
                // About 80% of drops go forward, spread 0.9 rad; the rest kick back, spread 0.6
                // rad.
                double angle = RANDOM.nextFloat() < 0.8F
                    ? RANDOM.nextGaussian() * 0.9
                    : Math.PI + RANDOM.nextGaussian() * 0.6;

                // Rotates the heading by angle; a unit heading stays a unit direction.
                ax = (float)(ux * Math.cos(angle) - uz * Math.sin(angle));
                az = (float)(uz * Math.cos(angle) + ux * Math.sin(angle));
            }

            /* Outward speed grows with the square root of the walker's size. */
            float out = (0.35F + RANDOM.nextFloat() * (0.6F + 0.7F * force)) * (float)Math.sqrt(big);
            float up = 0.45F + RANDOM.nextFloat() * (0.7F + 0.8F * force);
            // Start offset from the foot, so drops don't all leave one point.
            float r = 0.05F + RANDOM.nextFloat() * 0.07F * big;
            drops[i] = new float[] {
                x + ax * r, y + 0.01F, z + az * r,
                ax * out, up, az * out,
                0.004F + RANDOM.nextFloat() * 0.005F
            };
        }

        return drops;
    }

    public static void tick(Minecraft mc)
    {
        ClientLevel level = mc.f_91073_;
        double time = StormState.time;

        // Runs before the inactive check, so old splashes still drain while splashing is off.
        STEPS.removeIf((step) -> time - step.time > STEP_LIFE || time < step.time);

        if (level == null || mc.f_91074_ == null || !active())
        {
            // Forgetting positions keeps a later restart from reading one huge move.
            WALKED.clear();

            return;
        }

        if (mc.m_91104_())
        {
            // Paused: history is kept untouched, so no stride is counted across the pause.
            return;
        }

        // 16 blocks around the player sideways, 6 up and down.
        AABB around = mc.f_91074_.m_20191_().m_82377_(REACH, 6, REACH);

        for (Entity entity : level.m_6443_(Entity.class, around,
            (e) -> e.m_6084_() && !e.m_5833_()))
        {
            // First sight seeds the current position, so the first move is zero.
            double[] walked = WALKED.computeIfAbsent(entity,
                (e) -> new double[] {
                    e.m_20185_(), e.m_20189_(), 0.0, 0.0, e.m_20186_(), e.m_20096_() ? 1 : 0, 0.0
                });

            double dx = entity.m_20185_() - walked[0];
            double dz = entity.m_20189_() - walked[1];
            double dy = entity.m_20186_() - walked[4];
            boolean landed = entity.m_20096_() && walked[5] < 0.5;
            /* How far it fell in its last tick in the air; carried along
             * because dy only sees the current tick. */
            double falling = walked[6];

            walked[0] = entity.m_20185_();
            walked[1] = entity.m_20189_();
            walked[4] = entity.m_20186_();
            walked[5] = entity.m_20096_() ? 1 : 0;
            walked[6] = entity.m_20096_() ? 0 : Math.max(0, -dy);

            double moved = Math.sqrt(dx * dx + dz * dz);

            /* Underwater has no surface to break; a huge jump is a respawn
             * or a teleport, not a stride. */
            if (entity.m_20069_() || moved > 1.5 || STEPS.size() >= MOST_STEPS)
            {
                walked[2] = 0;

                continue;
            }

            /* How big the walker is, in human-relative terms. */
            float size = Math.max(0.25F, Math.min(2.2F, entity.m_20205_() / 0.6F));

            if (landed && falling > 0.05)
            {
                // Falling 0.05 gives force 0, 0.55 or more gives 1; 0.3 gives 0.5.
                float force = (float)Math.max(0, Math.min(1, (falling - 0.05) / 0.5));

                // Checked before the LivingEntity test, so any entity landing in a puddle
                // splashes.
                add(level, mc, entity, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 0, 0, force, size, time);

                walked[2] = 0;

                continue;
            }

            /* Minecarts and dropped items are not walking. */
            if (!(entity instanceof LivingEntity) || !entity.m_20096_())
            {
                walked[2] = 0;

                continue;
            }

            walked[2] += moved;

            // A human-sized walker splashes every 0.85 blocks; the range is 0.51–1.36.
            double stride = STRIDE * Math.max(0.6, Math.min(1.6, size));

            if (walked[2] < stride)
            {
                continue;
            }

            // Subtracting keeps the overshoot for the next stride.
            walked[2] -= stride;
            // Alternates feet; the first step after a new entry goes to side +1.
            walked[3] = walked[3] > 0 ? -1 : 1;

            /* Offset to the side of the foot coming down, slightly ahead. */
            double side = walked[3] * 0.13 * Math.min(1.5, size);
            float ux = (float)(moved > 1.0E-4 ? dx / moved : 0);
            float uz = (float)(moved > 1.0E-4 ? dz / moved : 0);
            // Perpendicular to the heading by side, plus 0.15 forward.
            double fx = entity.m_20185_() - uz * side + ux * 0.15;
            double fz = entity.m_20189_() + ux * side + uz * 0.15;
            // Per-tick move of 0.12 gives force 0, 0.28 gives 1.
            float force = (float)Math.max(0, Math.min(1, (moved - 0.12) / 0.16));

            add(level, mc, entity, fx, entity.m_20186_(), fz, ux, uz, force, size, time);
        }

        /* Forget entities that are gone or far away. */
        Iterator<Map.Entry<Entity, double[]>> it = WALKED.entrySet().iterator();

        while (it.hasNext())
        {
            Entity entity = it.next().getKey();

            // 576 is 24² in squared distance, beyond REACH, so walkers at the box edge keep their
            // history.
            if (entity == null || entity.m_213877_() || entity.m_20280_(mc.f_91074_) > 576.0)
            {
                it.remove();
            }
        }
    }

    private static void add(ClientLevel level, Minecraft mc, Entity entity,
        double x, double y, double z, float ux, float uz, float force, float size, double time)
    {
        // No puddle here means nothing is stored or counted.
        if (!puddleAt(level, x, y, z))
        {
            return;
        }

        // Light is sampled 0.1 above the foot, in the open block over the surface.
        BlockPos at = BlockPos.m_274561_(x, y + 0.1, z);
        int packed = Light.at(level, at);
        float day = Light.day();
        float light = Light.bright(packed, day);

        STEPS.add(new Step((float)x, (float)y, (float)z, time, force, light,
            RANDOM.nextFloat(), entity == mc.f_91074_, size,
            throwDrops((float)x, (float)y, (float)z, ux, uz, force, size)));
        // Counts every splash thrown; never reset.
        stepped++;
    }
}
