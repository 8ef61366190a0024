package dev.squall.client;

import dev.squall.client.render.SkyPainter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.LightLayer;

/**
 * Lightning strikes seen in the world.
 *
 * <p>Every {@code LightningBolt} entity is recorded once as a strike of two
 * to four strokes, with its distance from the player. The strike lights
 * the sky through {@link #flash(double)} and is heard once its sound has
 * travelled to the player.
 */
public final class Strikes {
    private Strikes() {}

    /** Speed of sound, in blocks per second. */
    public static final double SOUND_SPEED = 343.0;

    /** How long a strike is kept, in seconds. */
    private static final double LIFE = 30.0;

    public static final class Strike {
        public final double x, y, z;
        /** MC time of the first luminous stroke. */
        public final double time;
        public final double distance;

        /** Stroke start offsets and brightnesses. */
        final float[] at;
        final float[] power;

        public boolean heard;

        Strike(double x, double y, double z, double time, double distance, float[] at, float[] power) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.time = time;
            this.distance = distance;
            this.at = at;
            this.power = power;
        }

        /**
         * The render's brightness contribution at this time, summed
         * over every stroke of the train.
         */
        public float light(double now) {
            double t = now - time;
            float sum = 0;
            for (int i = 0; i < at.length; i++) {
                double since = t - at[i];
                if (since < 0) {
                    continue;
                }
                // Fast rise, smooth exponential tail.
                sum += power[i] * (float) (Math.min(1.0, since / 0.006) * Math.exp(-since / 0.04));
            }
            // A faint glow for half a second after the strike begins.
            if (t >= 0 && t < 0.5) {
                sum += 0.12F * (float) (1 - t / 0.5);
            }
            return sum;
        }
    }

    private static final List<Strike> STRIKES = new ArrayList<>();
    /** Bolts already recorded, so each one becomes a single strike. */
    private static final Map<Entity, Boolean> SEEN = new WeakHashMap<>();
    private static final Random RANDOM = new Random();

    private static int struck;

    public static List<Strike> strikes() {
        return STRIKES;
    }

    public static int struck() {
        return struck;
    }

    /** Frames that rendered close lightning (an accounting check). */
    private static int litFrames;

    /** Each render that lights a strike counts here. */
    public static void lit() {
        litFrames++;
    }

    public static int litFrames() {
        return litFrames;
    }

    /**
     * How open the player's view is to the sky, 0 (sealed) to 1 (open),
     * taken from the sky light at eye level and eased over ticks.
     */
    private static float seen = 1;

    public static float seen() {
        return seen;
    }

    private static void look(Minecraft mc) {
        BlockPos head = BlockPos.m_274446_(mc.f_91074_.m_146892_());
        int sky = mc.f_91073_.m_45517_(LightLayer.SKY, head);
        // Sky light 3 or less hides strikes; 12 or more shows them fully.
        float target = Math.max(0, Math.min(1, (sky - 3) / 9.0F));
        // Eased a quarter of the way toward the target each tick, so passing under a roof dims the
        // flash gradually.
        seen += (target - seen) * 0.25F;
    }

    /** Whether close strikes are enabled and can be drawn. */
    public static boolean active() {
        return SkyPainter.active() && SquallClient.config().closeStrikes();
    }

    public static void tick(Minecraft mc) {
        double time = StormState.time;
        // Strikes are dropped after LIFE, or when the clock has gone back past their start.
        STRIKES.removeIf(s -> time - s.time > LIFE || time < s.time);
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // The set is emptied when there is no world. Its weak keys also let removed bolts fall
            // out on their own.
            SEEN.clear();
            seen = 1;
            return;
        }
        look(mc);

        for (Entity entity : mc.f_91073_.m_104735_()) {
            // A bolt is recorded as seen even when strikes are off, so turning them on later does
            // not replay old bolts.
            if (!(entity instanceof LightningBolt) || SEEN.put(entity, Boolean.TRUE) != null) {
                continue;
            }
            if (!active()) {
                continue;
            }
            // Two to four strokes; the first is the brightest.
            int strokes = 2 + RANDOM.nextInt(3);
            float[] at = new float[strokes];
            float[] power = new float[strokes];
            float t = 0;
            for (int i = 0; i < strokes; i++) {
                at[i] = t;
                // Later strokes have power 0.45 to 0.95 and start 0.04 to 0.13 after the previous
                // one.
                power[i] = i == 0 ? 1.0F : 0.45F + RANDOM.nextFloat() * 0.5F;
                t += 0.04F + RANDOM.nextFloat() * 0.09F;
            }
            STRIKES.add(new Strike(
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    time, Math.sqrt(entity.m_20238_(mc.f_91074_.m_146892_())),
                    at, power));
            struck++;
        }
    }

    /**
     * The brightest strike flash at this time, placed 20 blocks above
     * the strike.
     *
     * @return { x, y, z, brightness }, or null.
     */
    public static double[] flash(double now) {
        double[] best = null;
        for (Strike s : STRIKES) {
            float light = s.light(now);
            // Closer strikes flash brighter.
            float near = (float) (1 / (1 + Math.pow(s.distance / 90.0, 2)));
            // A strength of 100 leaves the brightness unchanged.
            float brightness = light * (0.25F + 1.6F * near) * seen
                    * SquallClient.config().strength() / 100.0F;
            if (brightness > 0.01F && (best == null || brightness > best[3])) {
                best = new double[] { s.x, s.y + 20, s.z, brightness };
            }
        }
        return best;
    }
}
