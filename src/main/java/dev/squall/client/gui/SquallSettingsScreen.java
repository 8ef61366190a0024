/*
 * Builds the mod's settings screen on the two-column base: addOptions reads the config once and
 * adds header-separated rows of toggle buttons and whole-number sliders, each bound to one getter
 * and setter pair of that config. A toggle writes the negation of the current value and relabels
 * itself from what the getter then returns; a slider snaps its position to a step and passes the
 * snapped value to its setter on every change, so edits apply while the screen is open. Closing
 * the screen saves the config, and reset restores defaults before opening a fresh copy of the
 * screen so every control shows the new values.
 */
package dev.squall.client.gui;

import dev.squall.client.SquallClient;
import dev.squall.config.SquallConfig;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The settings screen: toggles, sliders, then the rest (key binds, reset). Edits write through to
 * {@link SquallConfig} live.
 */
public final class SquallSettingsScreen extends SquallOptionsScreen {

    private static final int WIDTH = 150;
    private static final int HEIGHT = 20;

    public SquallSettingsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.m_237115_("squall.options.title"));
    }

    public static void open(Minecraft client) {
        // Opened directly with a null previous screen; the game's current options object is passed
        // through to the base class.
        ScreenOpener.open(client, new SquallSettingsScreen(null, client.f_91066_));
    }

    @Override
    protected void addOptions() {
        SquallConfig config = SquallClient.config();

        // The strength slider runs 10 to 200 in steps of 10, so it can never reach 0 and has no
        // Off label.
        addRow(
            toggle("squall.options.enabled", config::enabled, config::setEnabled),
            slider("squall.options.strength", 10, 200, 10, config.strength(), config::setStrength,
                SquallSettingsScreen::percent));

        addHeader(Component.m_237115_("squall.options.section.sky"));
        addRow(
            toggle("squall.options.storm_sky", config::stormSky, config::setStormSky),
            toggle("squall.options.rain_haze", config::rainHaze, config::setRainHaze));
        addRow(
            toggle("squall.options.light_glow", config::lightGlow, config::setLightGlow),
            toggle("squall.options.dark_edges", config::darkEdges, config::setDarkEdges));

        addHeader(Component.m_237115_("squall.options.section.lightning"));
        addRow(
            toggle("squall.options.cloud_flashes", config::cloudFlashes, config::setCloudFlashes),
            slider("squall.options.flash_frequency", 0, 200, 10,
                config.flashFrequency(), config::setFlashFrequency,
                SquallSettingsScreen::percentOrOff));
        addRow(
            toggle("squall.options.close_strikes", config::closeStrikes, config::setCloseStrikes),
            null);

        addHeader(Component.m_237115_("squall.options.section.rain"));
        addRow(
            toggle("squall.options.realistic_rain", config::realisticRain, config::setRealisticRain),
            slider("squall.options.rain_density", 20, 200, 10,
                config.rainDensity(), config::setRainDensity, SquallSettingsScreen::percent));
        addRow(
            toggle("squall.options.splashes", config::splashes, config::setSplashes),
            toggle("squall.options.wet_ground", config::wetGround, config::setWetGround));
        // Quality is a three-position slider, 0 to 2 in steps of 1, labelled by quality() rather
        // than as a percentage.
        addRow(
            slider("squall.options.puddles", 0, 200, 10,
                config.puddles(), config::setPuddles, SquallSettingsScreen::percentOrOff),
            slider("squall.options.quality", 0, 2, 1,
                config.quality(), config::setQuality, SquallSettingsScreen::quality));
        addRow(
            toggle("squall.options.rain_on_windows", config::rainOnWindows, config::setRainOnWindows),
            toggle("squall.options.wet_walls", config::wetWalls, config::setWetWalls));
        addRow(
            toggle("squall.options.wet_leaves", config::wetLeaves, config::setWetLeaves),
            toggle("squall.options.drips", config::drips, config::setDrips));
        addRow(
            toggle("squall.options.splashing_steps", config::splashingSteps, config::setSplashingSteps),
            toggle("squall.options.block_reflections", config::blockReflections, config::setBlockReflections));

        addHeader(Component.m_237115_("squall.options.section.snow"));
        addRow(
            toggle("squall.options.snow_cover", config::snowCover, config::setSnowCover),
            toggle("squall.options.frosted_windows", config::frostedWindows, config::setFrostedWindows));

        addHeader(Component.m_237115_("squall.options.section.sound"));
        addRow(
            toggle("squall.options.storm_sounds", config::stormSounds, config::setStormSounds),
            toggle("squall.options.drip_sounds", config::dripSounds, config::setDripSounds));

        addHeader(Component.m_237115_("squall.options.section.other"));
        addRow(keyBindsButton(), resetButton(config));
    }

    /** Saves the config when the screen is removed. */
    @Override
    public void m_7861_() {
        super.m_7861_();
        // The base class's removal handling runs first, then the config is written out, so edits
        // made anywhere on the screen are kept once it closes.
        SquallClient.saveConfig();
    }

    private AbstractWidget keyBindsButton() {
        return Button.m_253074_(
                Component.m_237115_("squall.options.keys"),
                button -> ScreenOpener.open(this.f_96541_, KeyBinds.screen(this, this.f_96282_)))
            .m_252780_(WIDTH)
            .m_257505_(Tooltip.m_257550_(Component.m_237115_("squall.options.keys.tooltip")))
            .m_253136_();
    }

    private AbstractWidget resetButton(SquallConfig config) {
        return Button.m_253074_(Component.m_237115_("squall.options.reset"), button -> {
                config.resetToDefaults();
                // Widgets take their labels and slider positions from the config when they are
                // built, so a new screen is needed to show the defaults; passing this screen's own
                // previous screen keeps Done returning to the same place.
                ScreenOpener.open(this.f_96541_, new SquallSettingsScreen(this.f_96281_, this.f_96282_));
            })
            .m_252780_(WIDTH)
            .m_257505_(Tooltip.m_257550_(Component.m_237115_("squall.options.reset.tooltip")))
            .m_253136_();
    }

    private static Component percent(int value) {
        return Component.m_237113_(value + "%");
    }

    private static Component quality(int value) {
        // Any value other than 0 or 1 is labelled high.
        String key = switch (value) {
            case 0 -> "low";
            case 1 -> "medium";
            default -> "high";
        };
        return Component.m_237115_("squall.options.quality." + key);
    }

    private static Component percentOrOff(int value) {
        // A setting of 0 reads as the game's Off text instead of "0%", for the sliders whose range
        // starts at 0.
        return value == 0 ? Component.m_237115_("options.off") : Component.m_237113_(value + "%");
    }

    private static AbstractWidget toggle(String key, BooleanSupplier getter, Consumer<Boolean> setter) {
        return Button.m_253074_(toggleLabel(key, getter.getAsBoolean()), button -> {
                // Reading the getter again after the setter means the label shows what the config
                // actually holds, not what the button expected.
                setter.accept(!getter.getAsBoolean());
                button.m_93666_(toggleLabel(key, getter.getAsBoolean()));
            })
            .m_252780_(WIDTH)
            .m_257505_(Tooltip.m_257550_(Component.m_237115_(key + ".tooltip")))
            .m_253136_();
    }

    private static Component toggleLabel(String key, boolean on) {
        Component state = Component.m_237115_(on ? "options.on" : "options.off");
        return Component.m_237110_("options.generic_value", Component.m_237115_(key), state);
    }

    private static AbstractWidget slider(
        String key,
        int min,
        int max,
        int step,
        int initial,
        IntConsumer onChange,
        IntFunction<Component> format
    ) {
        return new ValueSlider(key, min, max, step, initial, onChange, format);
    }

    /** All settings are whole numbers; every slider snaps to its step. */
    private static final class ValueSlider extends AbstractSliderButton {

        private final String captionKey;
        private final int min;
        private final int max;
        private final int step;
        private final IntConsumer onChange;
        private final IntFunction<Component> format;

        ValueSlider(
            String captionKey,
            int min,
            int max,
            int step,
            int initial,
            IntConsumer onChange,
            IntFunction<Component> format
        ) {
            // The handle starts at the initial value's fraction of the range, for example strength
            // 100 on 10 to 200 gives 90 / 190, about 0.474; max must be greater than min for this
            // fraction to be finite.
            super(0, 0, WIDTH, HEIGHT, Component.m_237119_(), (double) (initial - min) / (max - min));
            this.captionKey = captionKey;
            this.min = min;
            this.max = max;
            this.step = step;
            this.onChange = onChange;
            this.format = format;
            this.m_257544_(Tooltip.m_257550_(Component.m_237115_(captionKey + ".tooltip")));
            // The message passed to the base constructor is empty, so the label is filled in here
            // from the starting value.
            m_5695_();
        }

        private int current() {
            // The raw value is the handle fraction scaled onto min to max; the next line rounds
            // its offset from min to a whole number of steps.
            int raw = this.min + (int) Math.round(this.f_93577_ * (this.max - this.min));
            // Example on 10 to 200 step 10 with the handle at 0.5: raw is 10 + 95 = 105, the
            // offset 95 / 10 = 9.5 rounds up to 10 steps, giving 110.
            int snapped = this.min + Math.round((float) (raw - this.min) / this.step) * this.step;
            // Clamping keeps a step that rounds past either end of the range inside min to max.
            return Math.max(this.min, Math.min(this.max, snapped));
        }

        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237110_(
                "options.generic_value", Component.m_237115_(this.captionKey), this.format.apply(current())));
        }

        @Override
        protected void m_5697_() {
            int snapped = current();
            // Re-anchor on the snapped value so the handle rests on the step it represents.
            this.f_93577_ = (double) (snapped - this.min) / (this.max - this.min);
            // Called for every snapped change while dragging, so the config is updated live rather
            // than only on release.
            this.onChange.accept(snapped);
        }
    }
}
