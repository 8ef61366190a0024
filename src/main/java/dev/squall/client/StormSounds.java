package dev.squall.client;

import dev.squall.config.SquallConfig;
import dev.squall.core.Storm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Storm sounds that follow the player's surroundings.
 *
 * <ul>
 *   <li><b>Roof rain</b> follows roofed area and walls.</li>
 *   <li><b>Rain on leaves</b> follows nearby leaves and foliage.</li>
 *   <li><b>Rain on water or stone</b> appears in matching open areas.</li>
 *   <li><b>Indoor drips</b> come from the leaks in {@link Drips}.</li>
 * </ul>
 */
public final class StormSounds {
    private StormSounds() {}

    private static final SoundEvent ROOF = SoundIds.event("rain.roof");
    private static final SoundEvent LEAVES = SoundIds.event("rain.leaves");
    private static final SoundEvent ON_WATER = SoundIds.event("rain.water");
    private static final SoundEvent ON_STONE = SoundIds.event("rain.stone");
    private static final SoundEvent SNOW = SoundIds.event("snow.wind");
    private static final SoundEvent DRIP_WATER = SoundIds.event("drip.water");
    private static final SoundEvent DRIP_HARD = SoundIds.event("drip.hard");
    private static final SoundEvent DRIP_SOFT = SoundIds.event("drip.soft");
    private static final SoundEvent DRIP_TRICKLE = SoundIds.event("drip.trickle");
    private static final SoundEvent STEP_SPLASH = SoundIds.event("step.splash");
    private static final double STEP_HEARD = 16.0;

    /**
     * Close-strike cracks. A near crack and a distant roll are separate
     * sounds; the switch happens at 70 blocks.
     */
    private static final SoundEvent STRIKE_NEAR = SoundIds.event("strike.near");
    private static final SoundEvent STRIKE_FAR = SoundIds.event("strike.far");
    private static final double CRACK_REACH = 70.0;

    /** Close-strike sounds played so far, for the overlay. */
    private static int strikeSounds;

    /** Drip sound radius. Drips farther away are not played. */
    private static final double DRIP_HEARD = 10.0;

    /** At most this many new drips per tick. */
    private static final int MOST_DRIPS_A_TICK = 2;

    private static Loop roof;
    /** Drip and splash sounds played so far, for the overlay. */
    private static int dripSounds;
    private static Loop leaves;
    private static Loop onWater;
    private static Loop onStone;
    private static Loop snow;

    /** The cloud-flash slot whose thunder we already scheduled. */
    private static long lastFlashSlot = Long.MIN_VALUE;

    /** Scheduled thunder: { mcTime, loudness }. */
    private static final List<double[]> THUNDER = new ArrayList<>();
    private static int thunders;
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** Current roof-rain level, for the ambience-ducking gate. */
    public static float roofVolume() {
        return roof == null ? 0 : roof.m_7769_();
    }

    /** Current leaf-rain level, for the ambience-ducking gate. */
    public static float leavesVolume() {
        return leaves == null ? 0 : leaves.m_7769_();
    }

    /** Current falling-on-water level, for ambience-ducking. */
    public static float waterVolume() {
        return onWater == null ? 0 : onWater.m_7769_();
    }

    /** Current falling-on-stone level, for ambience-ducking. */
    public static float stoneVolume() {
        return onStone == null ? 0 : onStone.m_7769_();
    }

    public static int thunders() {
        return thunders;
    }

    public static int dripSounds() {
        return dripSounds;
    }

    /** Whether close strikes get their own sounds here. */
    public static boolean handlesStrikes() {
        return active() && Strikes.active();
    }

    /** Close cracks played so far. */
    public static int strikeSounds() {
        return strikeSounds;
    }

    public static boolean active() {
        SquallConfig config = SquallClient.config();
        return config.enabled() && config.stormSounds();
    }

    /**
     * Vanilla rain volume, scaled by the surroundings: quieter indoors
     * and under a roof, and partly replaced by the water, stone and
     * foliage layers.
     */
    public static float rainVolume(float volume) {
        if (!active()) {
            return volume;
        }
        // The three surface layers take a share of plain rain: their sum is capped at 1, so at
        // most 30% is removed. With water 0.5 and hard 0.8, the sum caps at 1 and the rain is
        // scaled by 0.7.
        float taken = 0.3F * Math.min(1.0F,
                Surroundings.water + Surroundings.hard + Surroundings.foliage);
        // At indoor 1, roof 1 and walls 0, the middle factor is 1 - 0.65 - 0.2 = 0.15. With full
        // walls the roof term drops out and it stays at 0.35.
        return volume * Surroundings.open
                * (1.0F - 0.65F * Surroundings.indoor()
                        - 0.2F * Surroundings.roof * (1.0F - Surroundings.walls))
                * (1.0F - taken);
    }

    /** How clearly rain is heard from where the player stands. */
    private static double heard() {
        return Surroundings.rainy * Surroundings.open;
    }

    /** Vanilla rain pitch, lowered indoors. */
    public static float rainPitch(float pitch) {
        return active() ? pitch * (1.0F - 0.25F * Surroundings.indoor()) : pitch;
    }

    public static void tick(Minecraft mc) {
        // With no world, or with the feature off, pending thunder is dropped so it cannot play
        // later.
        if (mc.f_91073_ == null || !active()) {
            stopLoops(mc);
            THUNDER.clear();
            return;
        }
        Surroundings.tick(mc);

        // At or below this rain level the loops are stopped outright rather than faded.
        if (StormState.rain > 0.02F) {
            // A missing or replaced layer starts again near silence and eases in through Loop.
            if (roof == null || mc.m_91106_() != null && !mc.m_91106_().m_120403_(roof)) {
                // At full rain and roof, no walls give 0.45 * 0.9 = 0.405 of heard(), and full
                // walls give 0.9.
                roof = new Loop(ROOF, () -> StormState.snowing ? 0
                        : StormState.rain * Surroundings.roof
                                * (0.45 + 0.55 * Surroundings.walls) * 0.9 * heard());
                mc.m_91106_().m_120367_(roof);
            }
            // Leaf rain: heard near leaves and, outdoors, near foliage.
            if (leaves == null || !mc.m_91106_().m_120403_(leaves)) {
                // Foliage counts only in proportion to how far outdoors the player is. The sum is
                // capped at 1.
                leaves = new Loop(LEAVES, () -> StormState.snowing ? 0
                        : StormState.rain * heard()
                                * Math.min(1.0, Surroundings.leaves * 0.75
                                        + Surroundings.foliage * 0.45
                                                * (1.0 - Surroundings.indoor())));
                mc.m_91106_().m_120367_(leaves);
            }
            // Splashing on whatever surface is around: water noisier
            // than stone.
            if (onWater == null || !mc.m_91106_().m_120403_(onWater)) {
                onWater = new Loop(ON_WATER, () -> StormState.snowing ? 0
                        : StormState.rain * Math.min(1.0, Surroundings.water * 0.85)
                                * (1.0 - 0.7 * Surroundings.indoor()) * Surroundings.open);
                mc.m_91106_().m_120367_(onWater);
            }
            if (onStone == null || !mc.m_91106_().m_120403_(onStone)) {
                onStone = new Loop(ON_STONE, () -> StormState.snowing ? 0
                        : StormState.rain * Math.min(1.0, Surroundings.hard * 0.7)
                                * (1.0 - 0.7 * Surroundings.indoor()) * Surroundings.open);
                mc.m_91106_().m_120367_(onStone);
            }
            // Snow: a wind layer with no roof, leaf or splash sounds.
            if (snow == null || !mc.m_91106_().m_120403_(snow)) {
                // Every rain layer returns 0 while snowing and this layer returns 0 otherwise. A
                // change of weather therefore fades across through the easing instead of
                // restarting loops.
                snow = new Loop(SNOW, () -> StormState.snowing
                        ? StormState.rain * 0.5 * (1.0 - 0.6 * Surroundings.indoor())
                                * Surroundings.open : 0);
                mc.m_91106_().m_120367_(snow);
            }
        } else {
            stopLoops(mc);
        }

        tickThunder(mc);
        tickStrikes(mc);
        // Only drips and step splashes follow the drip setting; thunder and strikes do not.
        if (SquallClient.config().dripSounds()) {
            tickDrips(mc);
            tickSteps(mc);
        }
    }

    // ------------------------------ footsteps

    /**
     * Splashes for steps into puddles, each played once. Louder for the
     * player and for harder steps; the pitch drops as the puddle grows.
     */
    private static void tickSteps(Minecraft mc) {
        if (mc.f_91074_ == null || mc.m_91104_()) {
            return;
        }
        for (Footsteps.Step s : Footsteps.steps()) {
            if (s.heard) {
                continue;
            }
            // A step is marked as heard before the distance check, so a far splash is never played
            // later, even if the player walks up to it.
            s.heard = true;
            if (mc.f_91074_.m_20275_(s.x, s.y, s.z) > STEP_HEARD * STEP_HEARD) {
                continue; // too far away to hear
            }
            // The size is capped at 1.6. Volume stops growing at size 1, while pitch keeps
            // dropping up to 1.6.
            float big = Math.min(1.6F, s.size);
            // For the player at force 1 and size 1: 0.11 * 1.1 * 1.0 = 0.121.
            float volume = (s.player ? 0.11F : 0.075F) * (0.85F + 0.25F * s.force)
                    * (0.4F + 0.6F * Math.min(1.0F, big));
            // Smaller puddle: a quicker, higher splash; a wide puddle a lower one.
            float pitch = Math.max(0.85F, Math.min(1.4F, (0.92F + RANDOM.m_188501_() * 0.16F)
                    / (float) Math.pow(Math.max(0.5F, big), 0.25)));
            playAt(mc, STEP_SPLASH, volume, pitch, s.x, s.y, s.z);
        }
    }

    // ------------------------------ droplets

    /**
     * Indoor drips near the player. Running or pouring leaks play a
     * trickle every couple of seconds; single drops play when they
     * land. At most {@link #MOST_DRIPS_A_TICK} sounds start per tick.
     */
    private static void tickDrips(Minecraft mc) {
        if (mc.f_91074_ == null || mc.m_91104_() || !Drips.active()) {
            return;
        }
        double time = StormState.time;
        double ex = mc.f_91074_.m_20185_();
        double ey = mc.f_91074_.m_20188_();
        double ez = mc.f_91074_.m_20189_();

        int played = 0;
        for (Drips.Point p : Drips.points()) {
            // Points past the cap are not visited this tick, so the order of Drips.points()
            // decides which drips are heard first.
            if (played >= MOST_DRIPS_A_TICK) {
                break;
            }
            // Distance is measured to the floor where the drop lands, not to the leak above.
            double dx = p.x - ex, dy = p.floor - ey, dz = p.z - ez;
            if (dx * dx + dy * dy + dz * dz
                    > DRIP_HEARD * DRIP_HEARD) {
                continue;
            }
            // Lands in water, either at the point itself or in a puddle below it.
            boolean wet = p.water || Drips.intoPuddle(p);
            // A trickle streams continuously, so it is replayed on its own timer.
            if (p.runs && wet || p.pouring()) {
                // Replay when due, or when the clock has gone back.
                if (time >= p.nextHeard || time < p.nextHeard - 10) {
                    p.nextHeard = time + 1.4 + RANDOM.m_188500_() * 0.6;
                    // 0.03 with no rain, up to 0.16 at full rain.
                    playAt(mc, DRIP_TRICKLE, 0.13F * StormState.rain + 0.03F,
                            0.85F + RANDOM.m_188501_() * 0.3F, p.x, p.floor, p.z);
                    played++;
                }
                continue;
            }
            // Each drop is played once, after it has landed.
            double since = p.since(time);
            // A running leak lands at once; other drops land after hanging and falling.
            double land = p.runs ? 0 : p.hang() + p.fall();
            long drop = p.drop(time);
            // p.heard holds the index of the last drop played, so each drop plays only once.
            if (since < land || p.heard == drop) {
                continue;
            }
            // The drop is marked before the age check, so a stale drop is skipped for good rather
            // than played late.
            p.heard = drop;
            // Drops that landed more than a quarter second ago are skipped.
            if (since - land > 0.25) {
                continue;
            }
            float pitch = 0.85F + RANDOM.m_188501_() * 0.35F;
            // Drops from a running leak are quieter.
            float quiet = p.runs ? 0.45F : 1.0F;
            if (wet) {
                playAt(mc, DRIP_WATER, 0.17F * quiet, pitch, p.x, p.floor, p.z);
            } else if (p.hard) {
                playAt(mc, DRIP_HARD, 0.22F * quiet, pitch, p.x, p.floor, p.z);
            } else {
                playAt(mc, DRIP_SOFT, 0.14F * quiet, pitch, p.x, p.floor, p.z);
            }
            played++;
        }
    }

    /** Fire one drip sound at one point and count it for the overlay. */
    private static void playAt(Minecraft mc, SoundEvent sound,
            float volume, float pitch, double x, double y, double z) {
        mc.m_91106_().m_120367_(new OneShot(sound,
                volume, pitch, SoundInstance.Attenuation.LINEAR, x, y, z, false));
        // Step splashes also pass through here, so dripSounds counts them too.
        dripSounds++;
    }

    // ------------------------------ thunder

    private static void tickThunder(Minecraft mc) {
        SquallConfig config = SquallClient.config();
        if (config.cloudFlashes() && StormState.thunder > 0.05F) {
            Storm.Flash flash = Storm.flash(StormState.time, StormState.thunder,
                    config.flashFrequency());
            // Thunder is scheduled at most once per 1.5-unit slot of StormState.time, however many
            // ticks in that slot report a flash.
            long slot = (long) Math.floor(StormState.time / 1.5);
            if (flash != null && slot != lastFlashSlot) {
                lastFlashSlot = slot;
                // Longer lag, quieter thunder.
                double delay = 1.2 + RANDOM.m_188500_() * 4.5;
                // The delay runs from 1.2 to 5.7. Loudness runs from 0.9 at the shortest lag down
                // to 0.35 at the longest, times the flash brightness.
                float loudness = (float) (0.9 - (delay - 1.2) / 4.5 * 0.55)
                        * flash.brightness();
                THUNDER.add(new double[] { StormState.time + delay, loudness });
            }
        }

        Iterator<double[]> due = THUNDER.iterator();
        while (due.hasNext()) {
            double[] roll = due.next();
            // A clock more than 30 behind a scheduled roll means time went back. That roll plays
            // at once instead of waiting.
            if (StormState.time >= roll[0]
                    || StormState.time < roll[0] - 30) {
                due.remove();
                playThunder(mc, (float) roll[1]);
            }
        }
    }

    /**
     * A close strike cracks once its sound has travelled to the player.
     * Loudness falls off linearly with distance and is damped indoors
     * and in snow.
     */
    private static void tickStrikes(Minecraft mc) {
        if (!Strikes.active()) {
            return;
        }
        for (Strikes.Strike s : Strikes.strikes()) {
            // The sound lags the strike by distance / SOUND_SPEED: 343 blocks away is heard one
            // unit later.
            if (s.heard || StormState.time < s.time + s.distance / Strikes.SOUND_SPEED) {
                continue;
            }
            s.heard = true;
            float indoor = Surroundings.indoor();
            float muffle = (1F - 0.3F * indoor) * (StormState.snowing ? 0.7F : 1F);
            float pitch = (0.9F + RANDOM.m_188501_() * 0.2F) * (1F - 0.1F * indoor)
                    * (StormState.snowing ? 0.88F : 1F);
            if (s.distance < CRACK_REACH) {
                // A near crack falls from full volume at 0 blocks to 0.65 at 70.
                float volume = (float) (1.0 - 0.35 * s.distance / CRACK_REACH) * muffle;
                play(mc, STRIKE_NEAR, volume, pitch);
            } else {
                // A far roll is at 0.917 just past 70 blocks and reaches the 0.25 floor at 270.
                // Its pitch falls until it hits the 0.8 floor at 370 blocks.
                float volume = (float) Math.max(0.25, Math.min(1.0, 1.15 - s.distance / 300.0)) * muffle;
                play(mc, STRIKE_FAR, volume, pitch
                        * (float) Math.max(0.8, 1.0 - (s.distance - CRACK_REACH) / 1500.0));
            }
            strikeSounds++;
        }
    }

    /** A head-relative strike sound, fired immediately. */
    private static void play(Minecraft mc, SoundEvent sound, float volume, float pitch) {
        mc.m_91106_().m_120367_(new OneShot(sound,
                volume, pitch, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
    }

    private static void playThunder(Minecraft mc, float loudness) {
        float indoor = Surroundings.indoor();
        // Snowstorms roll quieter and lower than rainy ones.
        float hush = StormState.snowing ? 0.6F : 1F;
        // Capped at 1 however loud the flash was.
        float volume = Math.min(1.0F, loudness * StormState.thunder
                * (1.0F - 0.35F * indoor) * hush);
        float pitch = (0.55F + RANDOM.m_188501_() * 0.2F) * (1.0F - 0.12F * indoor)
                * (StormState.snowing ? 0.85F : 1F);
        // Pitch variance also makes consecutive rolls sound different.
        mc.m_91106_().m_120367_(new OneShot(SoundEvents.f_12090_,
                volume, pitch, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
        thunders++;
    }

    private static void stopLoops(Minecraft mc) {
        if (roof != null) {
            mc.m_91106_().m_120399_(roof);
            roof = null;
        }
        if (leaves != null) {
            mc.m_91106_().m_120399_(leaves);
            leaves = null;
        }
        if (snow != null) {
            mc.m_91106_().m_120399_(snow);
            snow = null;
        }
        if (onWater != null) {
            mc.m_91106_().m_120399_(onWater);
            onWater = null;
        }
        if (onStone != null) {
            mc.m_91106_().m_120399_(onStone);
            onStone = null;
        }
    }

    // ------------------------------ instances

    /**
     * A storm loop whose target volume is recomputed every tick, since
     * the surroundings keep changing.
     *
     * <p>Volume is eased toward the target rather than set, so a layer
     * whose terms jump between zero and full fades instead of clicking
     * on and off.
     */
    private static final class Loop extends AbstractTickableSoundInstance {
        private final DoubleSupplier target;

        Loop(SoundEvent sound, DoubleSupplier target) {
            super(sound, SoundSource.WEATHER, RandomSource.m_216327_());
            this.target = target;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119573_ = 0.001F;
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        @Override
        public void m_7788_() {
            // The target is clamped to 0..1 before easing.
            float goal = (float) Math.max(0, Math.min(1, target.getAsDouble()));
            // Each call closes 15% of the gap: from 0 toward 1 the level is 0.15 after one call
            // and about 0.9 after fourteen.
            f_119573_ += (goal - f_119573_) * 0.15F;
            if (f_119573_ < 0) {
                f_119573_ = 0;
            }
        }
    }

    /** A one-shot: volume, pitch and position fixed at creation. */
    private static final class OneShot extends AbstractSoundInstance {
        OneShot(SoundEvent sound, float volume, float pitch,
                SoundInstance.Attenuation attenuation, double x, double y, double z,
                boolean relative) {
            super(sound, SoundSource.WEATHER, RANDOM);
            this.f_119573_ = volume;
            this.f_119574_ = pitch;
            this.f_119580_ = attenuation;
            this.f_119575_ = x;
            this.f_119576_ = y;
            this.f_119577_ = z;
            this.f_119582_ = relative;
            this.f_119578_ = false;
            this.f_119579_ = 0;
        }
    }
}
