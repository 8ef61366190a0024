/*
 * Drives the storm sounds through whole game ticks in a test world. The looping sounds and vanilla
 * rain hooks are checked as the player moves between a roofed house and an open pond. Thunder
 * rolls are timed against the cloud flashes that Storm computes, and every declared sound event is
 * checked for its resource files.
 */
package dev.squall.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.squall.core.Storm;
import dev.squall.mixin.Hooks;

import example.Host;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The storm sounds: loops that follow the surroundings, thunder rolls, vanilla rain, the resources. */
class StormSoundsJobTest {

    @Test
    void loopsFollowTheSurroundingsAndStopWithTheRainOrTheMod(@TempDir Path dir) {
        Host.startMod(dir);
        ClientLevel level = Host.world();
        level.setRain(1F);
        // Hooks wraps the same level and reports the vanilla rain volume and pitch as the mixins
        // change them, for an input of 1.
        Hooks hooks = new Hooks(level);
        // Inside the house, under its roof.
        Minecraft mc = Host.game(level, 6.5, 6.5);
        // Sixty ticks run before any volume is read.
        ticks(mc, 60);
        // The five loops are expected in exactly this order, by sound path.
        assertEquals(List.of("rain.roof", "rain.leaves", "rain.water", "rain.stone", "snow.wind"),
                loops(mc).stream().map(s -> s.location().getPath()).toList());
        // This value is kept for comparison with the pond, where the water loop must be more than
        // twice as loud.
        float indoorWater = StormSounds.waterVolume();
        assertTrue(StormSounds.roofVolume() > 0.8F, "roof " + StormSounds.roofVolume());
        float indoorVolume = hooks.rainVolume(1F);
        // Under the roof, the vanilla rain must be both quieter and lower in pitch.
        assertTrue(indoorVolume < 0.4F && hooks.rainPitch(1F) < 0.8F);

        // Outdoors beside the pond: no roof, the water loop.
        mc = Host.game(level, -6, -2.5);
        ticks(mc, 60);
        assertTrue(StormSounds.roofVolume() < 0.01F);
        assertTrue(StormSounds.waterVolume() > 0.05F && StormSounds.waterVolume() > 2 * indoorWater,
                "water " + StormSounds.waterVolume() + " indoors " + indoorWater);
        // In the open, the vanilla rain must be louder than indoors and keep its pitch above 0.99.
        assertTrue(hooks.rainVolume(1F) > indoorVolume && hooks.rainPitch(1F) > 0.99F);

        // The rain stops: every loop stops.
        level.setRain(0F);
        // A single dry tick must stop every loop and drop the water volume to exactly 0.
        ticks(mc, 1);
        assertTrue(loops(mc).stream().noneMatch(mc.m_91106_()::m_120403_));
        assertEquals(0F, StormSounds.waterVolume());
        // It rains again, then the mod is turned off.
        level.setRain(1F);
        ticks(mc, 1);
        assertTrue(loops(mc).stream().anyMatch(mc.m_91106_()::m_120403_));
        // Turning the mod off stops the loops within a tick and hands vanilla rain back unchanged:
        // a volume and pitch of 1 come back as 1.
        SquallClient.config().setEnabled(false);
        ticks(mc, 1);
        assertTrue(loops(mc).stream().noneMatch(mc.m_91106_()::m_120403_));
        assertEquals(1F, hooks.rainVolume(1F));
        assertEquals(1F, hooks.rainPitch(1F));
    }

    @Test
    void thunderRollsOncePerCloudFlashAfterItsDelay(@TempDir Path dir) {
        Host.startMod(dir);
        ClientLevel level = Host.world();
        level.setRain(1F);
        level.setThunder(1F);
        Minecraft mc = Host.game(level, 0.5, 0.5);
        Set<Long> flashSlots = new HashSet<>();
        double firstFlash = -1, firstRoll = -1;
        // 1320 ticks of 0.05 s cover 66 s of storm time, but flashes are counted only over the
        // first 1200 ticks, which is 60 s.
        for (int tick = 0; tick < 1320; tick++) {
            if (tick == 1200) {
                // Six seconds without new flashes, so every scheduled roll comes due.
                SquallClient.config().setCloudFlashes(false);
            }
            // The test advances the storm clock itself, then recomputes the flash for that
            // instant. Storm.flash depends only on time, thunder and frequency, so it gives the
            // same flashes for the same inputs.
            StormState.time += 0.05;
            if (tick < 1200 && Storm.flash(StormState.time, 1F, 100) != null) {
                // Slots are 1.5 s long, matching Storm's slot length, so a flash that spans
                // several ticks adds its slot only once.
                flashSlots.add((long) Math.floor(StormState.time / 1.5));
                firstFlash = firstFlash < 0 ? StormState.time : firstFlash;
            }
            Host.tick(mc);
            if (firstRoll < 0 && !thunder(mc).isEmpty()) {
                firstRoll = StormState.time;
            }
        }
        // The first roll must come 1.2 to 5.75 s after the first flash; the 1e-6 allows for
        // rounding in the summed 0.05 steps.
        assertTrue(firstFlash >= 0 && firstRoll - firstFlash >= 1.2 - 1e-6 && firstRoll - firstFlash <= 5.75,
                firstFlash + " " + firstRoll);
        // Exactly one roll per flashing slot is expected, so a missed roll or a repeated roll both
        // fail.
        assertEquals(flashSlots.size(), thunder(mc).size());
    }

    @Test
    void everyEventStormSoundsPlaysIsDefinedWithItsFile() throws Exception {
        JsonObject defined;
        try (InputStream in = resource("assets/squall/sounds.json")) {
            defined = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        int events = 0;
        // Every SoundEvent field of StormSounds, read as a static, must have an entry in
        // sounds.json.
        for (Field field : StormSounds.class.getDeclaredFields()) {
            if (field.getType() != SoundEvent.class) continue;
            field.setAccessible(true);
            String event = ((SoundEvent) field.get(null)).location().getPath();
            assertTrue(defined.has(event), event);
            for (JsonElement sound : defined.getAsJsonObject(event).getAsJsonArray("sounds")) {
                // An entry is either a plain name string or an object that carries the name under
                // "name".
                String name = sound.isJsonObject() ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString();
                // The "squall:" prefix is stripped to find the file under the sounds folder.
                try (InputStream file = resource("assets/squall/sounds/" + name.substring("squall:".length()) + ".ogg")) {
                    // Each file must begin with the four Ogg marker bytes "OggS".
                    assertArrayEquals("OggS".getBytes(StandardCharsets.US_ASCII), file.readNBytes(4), name);
                }
            }
            events++;
        }
        // Exactly twelve events are expected, so adding or removing an event requires changing
        // this count.
        assertEquals(12, events);
    }

    private static InputStream resource(String path) {
        // A missing resource fails the test with its path in the message instead of returning
        // null.
        InputStream in = StormSoundsJobTest.class.getClassLoader().getResourceAsStream(path);
        assertNotNull(in, path);
        return in;
    }

    private static void ticks(Minecraft mc, int n) {
        for (int i = 0; i < n; i++) {
            Host.tick(mc);
        }
    }

    private static List<SoundInstance> loops(Minecraft mc) {
        // These are the looping sounds from the played list, in the order they were played,
        // whether or not they still play.
        return mc.m_91106_().played.stream().filter(SoundInstance::looping).toList();
    }

    private static List<SoundInstance> thunder(Minecraft mc) {
        // Thunder sounds are picked out by matching the location of SoundEvents.f_12090_.
        return mc.m_91106_().played.stream().filter(s -> s.location().equals(SoundEvents.f_12090_.location())).toList();
    }
}
