/*
 * Exercises the mod's settings screen inside a host game built on a temporary config directory.
 * The first test finds widgets by their translated labels, drives every toggle and slider, and
 * checks each change lands directly on the live SquallConfig. It then resets, makes a round trip
 * through the key binds screen, and reloads the saved squall.json. The second test shrinks the gui
 * height so the rows must scroll. Both helpers read mc.f_91080_ on every call, so after a screen
 * is replaced they find the new screen's widgets.
 */
package dev.squall.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import dev.squall.client.SquallClient;
import dev.squall.config.SquallConfig;

import example.Host;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings job: the screen's controls write through, reset, open key binds, and save on close. */
class SettingsScreenTest {

    /**
     * Configs are compared by their JSON form, so two configs match when every serialized field
     * matches, without relying on SquallConfig having equals.
     */
    private static final Gson GSON = new Gson();

    /**
     * The translation key is turned into its display string first, and the first child with
     * exactly that message is returned; orElseThrow fails the test when nothing matches, and the
     * cast fails if the match is not a Button.
     */
    private static Button named(Minecraft mc, String key) {
        String label = Component.m_237115_(key).getString();
        return (Button) mc.f_91080_.children().stream()
                .filter(w -> w.m_6035_().getString().equals(label)).findFirst().orElseThrow();
    }

    /**
     * Sliders keep the screen's child order; the tests index into this list by position, with 0 as
     * strength and 3 as puddles.
     */
    private static List<AbstractSliderButton> sliders(Minecraft mc) {
        List<AbstractSliderButton> sliders = new ArrayList<>();
        for (AbstractWidget w : mc.f_91080_.children()) {
            if (w instanceof AbstractSliderButton s) sliders.add(s);
        }
        return sliders;
    }

    @Test
    void settingsScreenWritesThroughResetsAndSavesOnClose(@TempDir Path dir) throws Exception {
        // Pointing init at the temp dir is what makes closing the screen write dir/squall.json,
        // which is loaded back near the end.
        SquallClient.init(dir);
        SquallConfig config = SquallClient.config();
        Minecraft mc = Host.game(Host.world(), 0, 0);
        // With a null parent, Done leaves mc.f_91080_ null, as checked after saving.
        mc.m_91152_(new SquallSettingsScreen(null, mc.f_91066_));

        // Every public no-arg boolean method of SquallConfig counts as an on/off setting, so
        // adding one without a matching toggle breaks the count check.
        List<Method> flags = new ArrayList<>();
        for (Method m : SquallConfig.class.getMethods()) {
            if (m.getReturnType() == boolean.class && m.getParameterCount() == 0) flags.add(m);
        }
        List<Button> toggles = new ArrayList<>();
        // Any Button outside these three is treated as a toggle.
        List<Button> others = List.of(named(mc, "squall.options.keys"), named(mc, "squall.options.reset"),
                named(mc, "gui.done"));
        for (AbstractWidget w : mc.f_91080_.children()) {
            // Every label and tooltip is found in the language files.
            assertFalse(w.m_6035_().getString().contains("squall."), w.m_6035_().getString());
            // Tooltips are optional; only those present are checked for raw keys.
            if (w.tooltip() != null) assertFalse(w.tooltip().message().getString().contains("squall."));
            if (w instanceof Button b && !others.contains(b)) toggles.add(b);
        }
        // A toggle for every on/off setting: pressing them all turns every one off.
        assertEquals(flags.size(), toggles.size());
        // The all-off check that follows holds only if every flag starts true, so it also pins
        // those defaults.
        toggles.forEach(Button::m_5691_);
        for (Method flag : flags) assertFalse((Boolean) flag.invoke(config), flag.getName());
        assertTrue(toggles.get(0).m_6035_().getString().endsWith("OFF"));

        // A slider for every number; each snaps to its step inside its range.
        List<AbstractSliderButton> sliders = sliders(mc);
        assertEquals(5, sliders.size());
        // The asserts imply strength spans 10..200, which is 190 wide: 0.52 × 190 + 10 = 108.8
        // snaps to 110, and the value is redrawn as (110 − 10) / 190.
        sliders.get(0).m_93611_(0.52);
        assertEquals(110, config.strength());
        assertEquals(100.0 / 190, sliders.get(0).value(), 1e-9);
        assertTrue(sliders.get(0).m_6035_().getString().endsWith("110%"));
        // At the top end quality stops at 2 while the other four reach 200.
        sliders.forEach(s -> s.m_93611_(1.0));
        assertEquals(List.of(200, 200, 200, 200, 2), List.of(config.strength(), config.flashFrequency(),
                config.rainDensity(), config.puddles(), config.quality()));

        // Reset restores the defaults and shows them on a new screen.
        Screen before = mc.f_91080_;
        named(mc, "squall.options.reset").m_5691_();
        // The same config object captured earlier is reset in place, so it must now serialize
        // exactly like a fresh default.
        assertEquals(GSON.toJson(new SquallConfig()), GSON.toJson(config));
        Screen settings = mc.f_91080_;
        assertNotSame(before, settings);
        // 90 / 190 is the default strength of 100 under the same 10..200 mapping.
        assertEquals(90.0 / 190, sliders(mc).get(0).value(), 1e-9);

        // Key Binds opens the game's key binds screen, whose Done comes back here.
        named(mc, "squall.options.keys").m_5691_();
        assertInstanceOf(KeyBindsScreen.class, mc.f_91080_);
        named(mc, "gui.done").m_5691_();
        // The very same instance returns, not a rebuilt one, so the key binds screen was opened
        // with this settings screen as its parent.
        assertSame(settings, mc.f_91080_);

        // Closing saves; the file loads back to the same values.
        sliders(mc).get(3).m_93611_(0.0);
        ((Button) mc.f_91080_.children().get(0)).m_5691_();
        // Closing is the step that saves; nothing is written before it.
        named(mc, "gui.done").m_5691_();
        assertNull(mc.f_91080_);
        SquallConfig saved = SquallConfig.load(dir.resolve("squall.json"));
        // The first child toggle turned enabled off again after the reset, so it is the enabled
        // toggle.
        assertFalse(saved.enabled());
        // The puddles slider at 0.0 gives 0, so its range starts at zero.
        assertEquals(0, saved.puddles());
        assertEquals(GSON.toJson(config), GSON.toJson(saved));
    }

    @Test
    void onAShortScreenEveryRowScrollsIntoViewAboveDone(@TempDir Path dir) {
        SquallClient.init(dir);
        Minecraft mc = Host.game(Host.world(), 0, 0);
        // At a height of 240 not every row fits between the title and Done, which forces
        // scrolling.
        mc.guiHeight = 240;
        mc.m_91152_(new SquallSettingsScreen(null, mc.f_91066_));
        // Every child except Done counts as a control to be seen.
        int controls = mc.f_91080_.children().size() - 1;

        // Scrolled well past the end: shown rows stay between the title and Done, and every
        // control comes into view once.
        Set<String> seen = new HashSet<>();
        // Twelve notches run well past the end, which also tests that scrolling clamps.
        for (int notch = 0; notch < 12; notch++) {
            Button done = named(mc, "gui.done");
            for (AbstractWidget w : mc.f_91080_.children()) {
                // Widgets whose f_93624_ is false are neither checked nor counted as seen.
                if (w == done || !w.f_93624_) continue;
                // A row takes 20 pixels: its top must sit at 24 or lower, below the title, and its
                // bottom must not pass Done's top.
                assertTrue(w.m_252907_() >= 24 && w.m_252907_() + 20 <= done.m_252907_(), w.m_6035_().getString());
                seen.add(w.m_6035_().getString());
            }
            mc.f_91080_.m_6050_(0, 0, -1);
        }
        // Labels are counted in a set, so this relies on every control having a distinct label.
        assertEquals(controls, seen.size());
        assertTrue(named(mc, "squall.options.reset").f_93624_, "the last row stays in view");

        // The same twelve notches the other way bring the first row back into view.
        for (int notch = 0; notch < 12; notch++) mc.f_91080_.m_6050_(0, 0, 1);
        assertTrue(mc.f_91080_.children().get(0).f_93624_, "scrolled back to the first row");
    }
}
