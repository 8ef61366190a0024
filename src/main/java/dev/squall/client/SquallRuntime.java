/*
 * Drives the client-side storm once per tick and reacts to the mod's two keys. tick reads rain and
 * thunder from the world, moves darkness toward its target, steps wetness, puddles, snow and frost
 * from biome and sun, then ticks the effect classes in a fixed order. Outside an enabled
 * normal-sky world it zeroes all of that state instead. lastLevel carries across ticks to spot a
 * newly entered world.
 */
package dev.squall.client;

import dev.squall.client.gui.SquallSettingsScreen;
import dev.squall.client.render.WetGround;
import dev.squall.config.SquallConfig;
import dev.squall.core.Puddles;
import dev.squall.core.Snow;
import dev.squall.core.Storm;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.biome.Biome;

/**
 * Per-tick orchestration of the storm and handling of the keybinds.
 */
public final class SquallRuntime
{
    /**
     * Rate handed to Storm.ease each tick, so darkness drifts toward its target instead of
     * jumping.
     */
    private static final float DARKNESS_EASE = 0.02F;
    
    private static ClientLevel lastLevel;

    private SquallRuntime()
    {
    }

    /**
     * Handles presses of the toggle and settings keys.
     */
    public static void beforeKeybinds()
    {
        Minecraft mc = Minecraft.m_91087_();
        SquallConfig config = SquallClient.config();
        KeyMapping toggle = SquallClient.toggleKey();

        // Loops while the mapping reports a pending click, so each queued press flips enabled once
        // and saves the config.
        while (toggle != null && toggle.m_90859_())
        {
            config.setEnabled(!config.enabled());
            SquallClient.saveConfig();

            if (mc.f_91074_ != null)
            {
                Messages.overlay(mc.f_91074_, Component.m_237115_(config.enabled()
                    ? "squall.message.on"
                    : "squall.message.off"));
            }
        }

        KeyMapping settings = SquallClient.settingsKey();
        // Any number of queued settings presses opens the screen only once.
        boolean open = false;
        while (settings != null && settings.m_90859_())
        {
            open = true;
        }
        if (open)
        {
            SquallSettingsScreen.open(mc);
        }
    }

    /**
     * Steps the storm state each tick. Outside an enabled overworld every
     * stepper is parked at rest.
     */
    public static void tick()
    {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        SquallConfig config = SquallClient.config();

        if (level != null && config.enabled() && SkyType.overworld(level))
        {
            // The else branch also updates lastLevel, so re-enabling inside the same world is not
            // fresh and starts from the zeroed values.
            boolean fresh = level != lastLevel;
            lastLevel = level;

            StormState.rain = level.m_46722_(1F);
            StormState.thunder = level.m_46661_(1F);

            float target = Storm.darkness(StormState.rain, StormState.thunder);

            StormState.darkness = fresh ? target : Storm.ease(StormState.darkness, target, DARKNESS_EASE);

            /* A newly entered world starts from the current weather instead of easing in. */
            if (fresh)
            {
                // Rain above one half counts as an ongoing storm: ground starts fully wet, puddles
                // at 0.45, and snow at 0.45 only where the biome is cold.
                StormState.wetness = StormState.rain > .5F ? 1F : 0F;
                StormState.puddles = StormState.rain > .5F ? .45F : 0F;
                StormState.snow = StormState.rain > .5F && coldHere(mc) ? .45F : 0F;
            }

            boolean rainy = rainyHere(mc);
            boolean cold = coldHere(mc);
            // Sun strength for drying, cut by rain; a sun height of 0.2 under rain 0.5 gives
            // min(1, 0.5) * 0.5 = 0.25.
            float sun = Math.max(0, Math.min(1, StormState.sunHeight * 2.5F)) * (1 - StormState.rain);

            StormState.wetness = Puddles.wetness(StormState.wetness,
                StormState.rain, rainy, 0.05F, sun);

            StormState.puddles = Puddles.fill(StormState.puddles, StormState.wetness,
                StormState.rain, StormState.thunder, rainy, 0.05F, sun);

            StormState.snowing = cold && StormState.rain > .2F;
            StormState.snow = Snow.cover(StormState.snow, StormState.rain, cold, 0.05F, sun);

            // Night grows as the sun sinks below the horizon, full by a sun height of about -0.33;
            // a height of -0.1 gives 0.3.
            float night = Math.max(0, Math.min(1, -StormState.sunHeight * 3F));

            StormState.frost = Snow.frost(StormState.frost, cold, StormState.snowing, night, 0.05F);
            Dew.tick(mc, fresh);
            Drips.tick(mc);
            Footsteps.tick(mc);
            Strikes.tick(mc);
            StormSounds.tick(mc);
        }
        else
        {
            // Wet-ground state is dropped only when a world is left, not when the mod is merely
            // disabled.
            if (level == null && lastLevel != null)
            {
                WetGround.forget();
            }

            lastLevel = level;
            StormState.rain = 0F;
            StormState.thunder = 0F;
            StormState.darkness = 0F;
            StormState.wetness = 0F;
            StormState.puddles = 0F;
            StormState.snow = 0F;
            StormState.snowing = false;
            StormState.frost = 0F;
            Dew.reset();
            // Still ticked so old splashes age out; with puddles at zero, Footsteps.active() is
            // false and its walker map is cleared.
            Footsteps.tick(mc);
            StormSounds.tick(mc);
        }
    }

    private static boolean coldHere(Minecraft mc)
    {
        if (mc.f_91074_ == null)
        {
            return false;
        }

        Biome biome = mc.f_91073_.m_204166_(mc.f_91074_.m_20183_()).m_203334_();

        /* Cold: the biome has precipitation and a base temperature below 0.15. */
        return biome.m_264473_() && biome.m_47554_() < .15F;
    }

    private static boolean rainyHere(Minecraft mc)
    {
        if (mc.f_91074_ == null)
        {
            return false;
        }

        Biome biome = mc.f_91073_.m_204166_(mc.f_91074_.m_20183_()).m_203334_();

        // Counterpart of coldHere: precipitation at a base temperature of 0.15 or above counts as
        // rain, so a biome is never both.
        return biome.m_264473_() && biome.m_47554_() >= .15F;
    }
}
