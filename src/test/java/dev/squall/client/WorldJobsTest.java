package dev.squall.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Host;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dew, drips, splashing steps and close strikes, each run by the client tick on the stand-in world. */
class WorldJobsTest {

    @Test
    void dewSettlesOverADampNightDriesInTheMorningAndWashesOffInRain(@TempDir Path dir) {
        Host.startMod(dir);
        long dusk = 12_000L;
        while (!Dew.dewyNight(dusk)) {
            dusk += 24_000L;
        }
        ClientLevel level = Host.world();
        Minecraft mc = Host.game(level, 0.5, 0.5);
        level.setDayTime(dusk + 1_000L);
        Host.tick(mc);
        assertEquals(0F, Dew.amount());
        // Full by the clock: eased in, not snapped.
        level.setDayTime(dusk + 7_000L);
        Host.tick(mc);
        assertTrue(Dew.amount() > 0F && Dew.amount() < 0.01F);
        for (int tick = 0; tick < 260; tick++) {
            Host.tick(mc);
        }
        assertEquals(1F, Dew.amount());
        // Half way through the morning's drying, followed at once.
        level.setDayTime(dusk + 12_900L);
        Host.tick(mc);
        assertEquals(0.5F, Dew.amount(), 1e-4F);

        // A fresh level at full dew starts soaked, and rain washes it off in 20 ticks.
        level = Host.world();
        level.setDayTime(dusk + 7_000L);
        mc = Host.game(level, 0.5, 0.5);
        Host.tick(mc);
        assertEquals(1F, Dew.amount());
        level.setRain(1F);
        Host.tick(mc);
        assertEquals(0.95F, Dew.amount(), 1e-4F);
        for (int tick = 0; tick < 19; tick++) {
            Host.tick(mc);
        }
        assertEquals(0F, Dew.amount(), 1e-4F);

        // Too hot a biome holds no dew.
        level = Host.world();
        level.setBiome(new Biome(true, 2F));
        level.setDayTime(dusk + 7_000L);
        Host.tick(Host.game(level, 0.5, 0.5));
        assertEquals(0F, Dew.amount());
    }

    @Test
    void dripsHangUnderOverhangsAndRunDownWallsAndAreHeardNearby(@TempDir Path dir) {
        Host.startMod(dir);
        ClientLevel level = Host.world();
        level.setRain(1F);
        Minecraft mc = Host.game(level, 0.5, 0.5);
        int most = 0;
        for (int tick = 0; tick < 300; tick++) {
            List<SoundInstance> sounds = mc.m_91106_().played;
            int before = sounds.size();
            StormState.time += 0.05;
            Host.tick(mc);
            most = Math.max(most, played(sounds.subList(before, sounds.size()), "drip.").size());
        }
        List<Drips.Point> points = Drips.points();
        // Drips hang just under the roof's rim with open air beneath; runs land on the bank at the
        // stone wall's foot.
        assertTrue(points.stream().anyMatch(p -> !p.runs));
        for (Drips.Point p : points) {
            if (!p.runs) {
                assertEquals(66.98F, p.y, 1e-4F);
                assertEquals(64F, p.floor);
                assertTrue(solid(level, p.x, p.y + 0.5, p.z) && !solid(level, p.x, p.y - 0.5, p.z));
            }
        }
        assertTrue(points.stream().anyMatch(p -> p.runs && p.floor == 65F && p.x > -8F && p.x < -1F
                && Math.abs(p.z - 8.5F) < 0.52F && solid(level, p.x, 67, 8.5)));
        // The vanilla drip is raised under the overhang while the mod has not drawn drips.
        List<Level.Particle> drops = level.particles.stream().filter(p -> p.type() == ParticleTypes.f_123803_).toList();
        assertTrue(!drops.isEmpty() && drops.stream().allMatch(p -> solid(level, p.x(), p.y() + 0.5, p.z())));
        level.particles.clear();
        for (int tick = 0; tick < 60; tick++) {
            Drips.drawn();
            StormState.time += 0.05;
            Host.tick(mc);
        }
        assertTrue(level.particles.isEmpty());
        // Drip sounds, at most two starting in one tick.
        assertTrue(played(mc, "drip.").size() > 10);
        assertEquals(2, most);
    }

    @Test
    void walkersSplashAtTheirStrideOnPuddlesInTheRainAndLandingsSplashAllRound(@TempDir Path dir) {
        Host.startMod(dir);
        SquallClient.config().setPuddles(200);
        ClientLevel level = Host.world();
        level.setRain(1F);
        Minecraft mc = Host.game(level, 0.5, -2.5);
        Host.tick(mc);
        LivingEntity walker = new LivingEntity(level, 0.6F, 1.8F);
        walker.setOnGround(true);
        level.addEntity(walker);
        int stepped = Footsteps.stepped();
        // Along z = -12.5 from x = -6 to -3 the ground dips under the puddle threshold.
        for (int i = 0; i <= 12; i++) {
            assertTrue(Footsteps.puddleAt(level, -6 + 0.25 * i, 64, -12.5));
            walker.moveTo(-6 + 0.25 * i, 64, -12.5);
            Host.tick(mc);
        }
        List<Footsteps.Step> steps = Footsteps.steps();
        // 3 blocks at a stride of 0.85: three splashes, feet alternating, thrown forward.
        assertEquals(3, Footsteps.stepped() - stepped);
        assertTrue((steps.get(0).z + 12.5F) * (steps.get(1).z + 12.5F) < 0F);
        // Most drops fly along the heading, a few kick back: taken over all three, they go forward.
        float ahead = 0F;
        for (Footsteps.Step s : steps) {
            for (float[] drop : s.drops) {
                ahead += drop[3];
            }
        }
        assertTrue(ahead > 0F);

        // A landing splashes all round at the feet.
        walker.setOnGround(false);
        walker.moveTo(-3, 65.5, -12.5);
        Host.tick(mc);
        walker.moveTo(-3, 64.6, -12.5);
        Host.tick(mc);
        walker.setOnGround(true);
        walker.moveTo(-3, 64, -12.5);
        Host.tick(mc);
        assertEquals(4, Footsteps.stepped() - stepped);
        Footsteps.Step landing = steps.get(steps.size() - 1);
        assertTrue(landing.x == -3F && landing.z == -12.5F && landing.force == 1F);
        float[] least = {1, 1}, most = {-1, -1};
        for (float[] drop : landing.drops) {
            least = new float[] {Math.min(least[0], drop[3]), Math.min(least[1], drop[5])};
            most = new float[] {Math.max(most[0], drop[3]), Math.max(most[1], drop[5])};
        }
        assertTrue(least[0] < 0F && least[1] < 0F && most[0] > 0F && most[1] > 0F);

        // Under the house's roof (puddle-deep ground there too) and off the puddles, nothing.
        for (int i = 0; i <= 11; i++) {
            walker.moveTo(5.1 + 0.25 * i, 64, 6.5);
            Host.tick(mc);
        }
        for (int i = 0; i <= 12; i++) {
            walker.moveTo(-3 + 0.25 * i, 64, 0.5);
            Host.tick(mc);
        }
        assertEquals(4, Footsteps.stepped() - stepped);
        // One splash sound per step.
        assertEquals(4, played(mc, "step.splash").size());
    }

    @Test
    void closeStrikesAreRecordedOnceLightTheSkyAndCrackAfterTheSoundHasTravelled(@TempDir Path dir) {
        Host.startMod(dir);
        ClientLevel level = Host.world();
        level.setRain(1F);
        level.setThunder(1F);
        Minecraft mc = Host.game(level, 0.5, 0.5);
        Host.tick(mc);
        int struck = Strikes.struck();

        // 40 blocks away: a near crack 40 / 343 = 0.117 s after the strike.
        LightningBolt near = new LightningBolt(level);
        near.moveTo(40.5, 64, 0.5);
        level.addEntity(near);
        double at = StormState.time;
        Host.tick(mc);
        Host.tick(mc);
        assertEquals(1, Strikes.struck() - struck);
        double[] flash = Strikes.flash(at + 0.01);
        assertNotNull(flash);
        assertTrue(flash[0] == 40.5 && flash[1] == 84 && flash[3] > 0.5);
        StormState.time = at + 0.11;
        Host.tick(mc);
        assertEquals(0, played(mc, "strike.").size());
        StormState.time = at + 0.12;
        Host.tick(mc);
        Host.tick(mc);
        assertEquals(1, played(mc, "strike.near").size());

        // 200 blocks away: a far roll after 0.583 s.
        LightningBolt far = new LightningBolt(level);
        far.moveTo(0.5, 64, 200.5);
        level.addEntity(far);
        at = StormState.time;
        Host.tick(mc);
        StormState.time = at + 0.57;
        Host.tick(mc);
        assertEquals(0, played(mc, "strike.far").size());
        StormState.time = at + 0.6;
        Host.tick(mc);
        Host.tick(mc);
        assertEquals(1, played(mc, "strike.far").size());
        assertEquals(2, Strikes.struck() - struck);
    }

    private static List<SoundInstance> played(Minecraft mc, String prefix) {
        return played(mc.m_91106_().played, prefix);
    }

    private static List<SoundInstance> played(List<SoundInstance> sounds, String prefix) {
        return sounds.stream().filter(s -> s.location().getPath().startsWith(prefix)).toList();
    }

    private static boolean solid(Level level, double x, double y, double z) {
        return !level.m_8055_(BlockPos.m_274561_(x, y, z)).m_60795_();
    }
}
