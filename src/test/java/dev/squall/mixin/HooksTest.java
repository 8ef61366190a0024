/*
 * Drives Hooks against a host game. renderSky must set the shared sun direction and height in
 * StormState for each time of day, and count a storm sky draw only while the mod is on.
 * boltSoundPlays decides whether the game's own lightning sound runs, depending on the mod's storm
 * sounds and the level's sky type.
 */
package dev.squall.mixin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.squall.client.SquallClient;
import dev.squall.client.StormSounds;
import dev.squall.client.StormState;
import dev.squall.client.render.SkyPainter;

import example.Host;

import java.nio.file.Path;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.sounds.SoundEvents;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The handler bodies of the sky and bolt sound hooks, called as the applied mixins call them (the rain sound hook: StormSoundsJobTest). */
class HooksTest {

    @Test
    void skyHooksSetTheSunOfTheTimeOfDayAndDrawOnlyWhileOn(@TempDir Path dir) {
        Host.startMod(dir);
        ClientLevel level = Host.world();
        level.setRain(1F);
        level.setThunder(1F);
        Minecraft mc = Host.game(level, 0, 0);
        Host.tick(mc);
        Hooks hooks = new Hooks(level);
        // Sunrise, noon and midnight: the sun east on the horizon, overhead, below; drawn while on.
        for (long time : new long[] {0, 6000, 18000}) {
            level.setDayTime(time);
            int drawn = SkyPainter.draws(SkyPainter.Layer.STORM_SKY);
            hooks.renderSky(new PoseStack(), new Matrix4f(), 0F, new Camera());
            // The sun is expected at angle m_46942_ times 2π in the x-y plane. The later checks
            // pin sunHeight at 1 for day time 6000 and at -1 for 18000.
            double angle = level.m_46942_(0F) * Math.PI * 2;
            assertArrayEquals(new float[] {(float) -Math.sin(angle), (float) Math.cos(angle), 0F},
                    StormState.sun, 1e-5F);
            assertEquals(StormState.sun[1], StormState.sunHeight);
            assertEquals(drawn + 1, SkyPainter.draws(SkyPainter.Layer.STORM_SKY));
        }
        // The loop ended at 18000, so the last sun set sits straight below.
        assertEquals(-1F, StormState.sunHeight, 1e-5F);

        // Switched off, the hook still updates the sun (day time 6000 gives height 1). It draws
        // neither the storm sky nor flashes, and leaves flash brightness at 0.
        SquallClient.config().setEnabled(false);
        level.setDayTime(6000);
        int drawn = SkyPainter.draws(SkyPainter.Layer.STORM_SKY) + SkyPainter.draws(SkyPainter.Layer.FLASHES);
        hooks.renderSky(new PoseStack(), new Matrix4f(), 0F, new Camera());
        assertEquals(1F, StormState.sunHeight, 1e-5F);
        assertEquals(drawn, SkyPainter.draws(SkyPainter.Layer.STORM_SKY) + SkyPainter.draws(SkyPainter.Layer.FLASHES));
        assertEquals(0F, SkyPainter.flashBrightness());
    }

    @Test
    void boltSoundIsLeftOutWhileTheModPlaysStrikes(@TempDir Path dir) {
        Host.startMod(dir);
        ClientLevel level = Host.world();
        Hooks hooks = new Hooks(level);
        assertTrue(StormSounds.handlesStrikes());
        // While the mod plays strikes itself, the hook answers false, so the game's bolt sound is
        // left out.
        assertFalse(hooks.boltSoundPlays(level, 0, 64, 0, SoundEvents.f_12090_));
        // Outside an overworld sky the mod records no strike, so the game's sound plays.
        ClientLevel end = new ClientLevel(new DimensionSpecialEffects(DimensionSpecialEffects.SkyType.END));
        assertTrue(hooks.boltSoundPlays(end, 0, 64, 0, SoundEvents.f_12090_));
        SquallClient.config().setStormSounds(false);
        // Turning storm sounds off hands the bolt sound back to the game, even in the ordinary
        // level.
        assertTrue(hooks.boltSoundPlays(level, 0, 64, 0, SoundEvents.f_12090_));
    }
}
