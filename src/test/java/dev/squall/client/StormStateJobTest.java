package dev.squall.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.squall.core.Storm;
import dev.squall.mixin.Hooks;

import example.Host;

import java.nio.file.Path;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The storm-state job: SquallRuntime.tick through the client tick, on the stand-in world. */
class StormStateJobTest {

    @Test
    void stormStateFollowsTheWeatherAndRestsOutsideAnEnabledOverworld(@TempDir Path dir) {
        Host.startMod(dir);
        ClientLevel level = Host.world();
        Minecraft mc = Host.game(level, 0.5, 0.5);
        Host.tick(mc);
        assertEquals(0F, StormState.darkness);
        assertEquals(0F, StormState.puddles);

        // Heavy rain and thunder move darkness, wetness and puddles up, tick by tick.
        level.setRain(1F);
        level.setThunder(1F);
        float darkness = 0F, wetness = 0F, puddles = 0F;
        for (int tick = 0; tick < 600; tick++) {
            Host.tick(mc);
            assertTrue(StormState.darkness >= darkness && StormState.wetness >= wetness
                    && StormState.puddles >= puddles);
            darkness = StormState.darkness;
            wetness = StormState.wetness;
            puddles = StormState.puddles;
        }
        assertEquals(1F, StormState.rain);
        assertEquals(1F, StormState.thunder);
        assertTrue(darkness > 0.9F * Storm.darkness(1F, 1F) && darkness <= Storm.darkness(1F, 1F));
        assertTrue(wetness > 0.9F && puddles > 0.05F, wetness + " " + puddles);

        // A fresh level in the same storm starts from the weather at once.
        ClientLevel fresh = Host.world();
        fresh.setRain(1F);
        fresh.setThunder(1F);
        mc = Host.game(fresh, 0.5, 0.5);
        Host.tick(mc);
        assertEquals(Storm.darkness(1F, 1F), StormState.darkness);
        assertTrue(StormState.wetness > 0.99F && StormState.puddles > 0.4F);

        // Off, and on a sky other than the overworld's, every value rests.
        SquallClient.config().setEnabled(false);
        Host.tick(mc);
        assertAtRest();
        SquallClient.config().setEnabled(true);
        Host.tick(mc);
        assertTrue(StormState.darkness > 0F);
        ClientLevel end = new ClientLevel(new DimensionSpecialEffects(DimensionSpecialEffects.SkyType.END));
        end.setRain(1F);
        end.setThunder(1F);
        mc.f_91073_ = end;
        Host.tick(mc);
        assertAtRest();
    }

    @Test
    void snowBuildsAndFrostFormsInTheColdAtNight(@TempDir Path dir) {
        Host.startMod(dir);
        ClientLevel level = Host.world();
        level.setRain(1F);
        level.setDayTime(18000);
        // The cold corner; the sky hook sets the night's sun from the level's time.
        Minecraft mc = Host.game(level, 19.5, -19.5);
        new Hooks(level).renderSky(new PoseStack(), new Matrix4f(), 0F, new Camera());
        Host.tick(mc);
        assertTrue(StormState.snowing);
        float snow = StormState.snow;
        for (int tick = 0; tick < 200; tick++) {
            Host.tick(mc);
        }
        assertTrue(StormState.snow > snow && StormState.frost > 0F, StormState.snow + " " + StormState.frost);

        // The same storm on the mild grass: rain, no snow falling.
        mc = Host.game(level, 0.5, 0.5);
        Host.tick(mc);
        assertFalse(StormState.snowing);
    }

    private static void assertAtRest() {
        float[] all = {StormState.rain, StormState.thunder, StormState.darkness, StormState.wetness,
            StormState.puddles, StormState.snow, StormState.frost, Dew.amount()};
        for (float value : all) {
            assertEquals(0F, value);
        }
        assertFalse(StormState.snowing);
    }
}
