/*
 * Checks the mod's start through its entry class. The test confirms that the config file in the
 * given folder is read, and that the toggle and settings keys register and act once per tick. It
 * also checks that the sky pipelines are ready, that a tick follows the level's weather, and that
 * the mixin config matches the mixin sources.
 */
package dev.squall.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.squall.client.gui.SquallSettingsScreen;
import dev.squall.client.render.Gpu;
import dev.squall.client.render.GpuPipeline;
import dev.squall.client.render.SkyPainter;
import dev.squall.config.SquallConfig;

import example.Host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's start through its entry class, its two keys, and its mixin config. */
class StartTest {

    @Test
    void startLoadsTheFileRegistersKeysAndShadersAndTicksTheStorm(@TempDir Path dir) throws IOException {
        // The two values written here are the ones asserted just below, which ties the loaded
        // config to this folder's file.
        Files.writeString(dir.resolve("squall.json"), "{ \"strength\": 150, \"cloudFlashes\": false }");
        List<KeyMapping> keys = Host.startMod(dir).registered();
        assertEquals(150, SquallClient.config().strength());
        assertFalse(SquallClient.config().cloudFlashes());
        // Order matters: the toggle key must be registered before the settings key.
        assertEquals(List.of(SquallClient.toggleKey(), SquallClient.settingsKey()), keys);
        keys.forEach(k -> assertEquals("key.categories.squall", k.getCategory()));
        // Each of the sky painter's two pipelines must be ready after start; the failure message
        // names the pipeline that is not.
        assertEquals(2, SkyPainter.pipelines().size());
        for (GpuPipeline pipeline : SkyPainter.pipelines()) assertTrue(Gpu.ready(pipeline), pipeline.name);

        ClientLevel level = Host.world();
        level.setRain(1F);
        level.setThunder(1F);
        Minecraft mc = Host.game(level, 0, 0);
        // The config screen factory registered with the mod loader is applied with a null parent
        // screen and must build the settings screen.
        assertInstanceOf(SquallSettingsScreen.class, ModLoadingContext.get()
                .extension(ConfigScreenHandler.ConfigScreenFactory.class).screenFunction().apply(mc, null));
        Host.tick(mc);
        // After one tick in full rain, the state's rain equals the level's 1 exactly, while
        // darkness and wetness need only have started to rise.
        assertEquals(1F, StormState.rain);
        assertTrue(StormState.darkness > 0F && StormState.wetness > 0F);
        level.setRain(0F);
        Host.tick(mc);
        // One tick after the level dries, rain reads 0 again, so rain is not eased over several
        // ticks.
        assertEquals(0F, StormState.rain);
    }

    @Test
    void toggleKeyFlipsSavesAndSaysSoAboveTheHotbar(@TempDir Path dir) {
        Host.startMod(dir);
        Minecraft mc = Host.game(Host.world(), 0, 0);
        Path file = dir.resolve("squall.json");
        SquallClient.toggleKey().press();
        Host.tick(mc);
        assertFalse(SquallClient.config().enabled());
        assertFalse(SquallConfig.load(file).enabled());
        // The new state is saved to the file as well as held in memory, and the message is shown
        // as an overlay.
        assertEquals("Squall is off", mc.f_91074_.lastMessage.getString());
        assertTrue(mc.f_91074_.lastOverlay);

        // Two presses before one tick leave the mod off as it was, both in memory and on disk.
        SquallClient.toggleKey().press();
        SquallClient.toggleKey().press();
        Host.tick(mc);
        assertFalse(SquallClient.config().enabled());
        assertFalse(SquallConfig.load(file).enabled());

        SquallClient.toggleKey().press();
        Host.tick(mc);
        assertTrue(SquallConfig.load(file).enabled());
        assertEquals("Squall is on", mc.f_91074_.lastMessage.getString());
    }

    @Test
    void settingsKeyOpensTheScreenOnce(@TempDir Path dir) {
        Host.startMod(dir);
        List<Screen> opened = new ArrayList<>();
        // The stub records every screen handed to m_91152_ before passing it on, so repeated opens
        // would show up as extra entries.
        Minecraft mc = new Minecraft() {
            @Override
            public void m_91152_(Screen screen) {
                opened.add(screen);
                super.m_91152_(screen);
            }
        };
        Host.tick(mc);
        assertEquals(List.of(), opened);
        // Three presses across two ticks must still open the screen only once.
        for (int i = 0; i < 3; i++) SquallClient.settingsKey().press();
        Host.tick(mc);
        Host.tick(mc);
        assertEquals(1, opened.size());
        assertInstanceOf(SquallSettingsScreen.class, mc.f_91080_);
    }

    @Test
    void mixinConfigListsEveryMixinAndNothingElse() throws IOException {
        // The path is relative, so this test reads the source tree from the working directory.
        JsonObject json = JsonParser.parseString(Files.readString(Path.of("src/main/resources/squall.mixins.json")))
                .getAsJsonObject();
        assertEquals("dev.squall.mixin", json.get("package").getAsString());
        Set<String> listed = new TreeSet<>();
        for (String side : List.of("mixins", "client", "server")) {
            // Set.add returns false for a name already seen, so a mixin listed twice, even under
            // different sides, fails here.
            if (json.has(side)) json.getAsJsonArray(side).forEach(e -> assertTrue(listed.add(e.getAsString())));
        }
        Set<String> mixins = new TreeSet<>();
        try (Stream<Path> files = Files.list(Path.of("src/main/java/dev/squall/mixin"))) {
            for (Path file : files.toList()) {
                // A file counts as a mixin when @Mixin( starts a line; for example,
                // BoltSoundMixin.java adds BoltSoundMixin.
                if (Files.readString(file).contains("\n@Mixin(")) {
                    mixins.add(file.getFileName().toString().replace(".java", ""));
                }
            }
        }
        // Both directions are checked: no mixin may be left out of the config, and no listed name
        // may lack its source file.
        assertEquals(mixins, listed);
    }
}
