/*
 * Writes squall.json text into a temporary folder, loads it with SquallConfig.load and compares
 * the result with a freshly built config. Both sides go through Gson, so one string comparison
 * checks every serialized field at once.
 */
package dev.squall.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of squall.json: what a bad or partial file gives, and the ranges. */
class SquallConfigTest {

    private static final Gson GSON = new Gson();

    private static String loaded(Path file, String text) throws IOException {
        Files.writeString(file, text);
        return GSON.toJson(SquallConfig.load(file));
    }

    @Test
    void brokenOrPartialFileGivesDefaultsForWhatItLacks(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("squall.json");
        String defaults = GSON.toJson(new SquallConfig());
        assertEquals(defaults, GSON.toJson(SquallConfig.load(file)), "missing");
        assertEquals(defaults, loaded(file, ""), "empty");
        assertEquals(defaults, loaded(file, "{ \"enabled\": fals"), "cut short");
        // One field of the wrong type throws away the whole file, not only that field, so all
        // defaults come back.
        assertEquals(defaults, loaded(file, "{ \"strength\": \"loud\" }"), "wrong type");

        SquallConfig partial = new SquallConfig();
        partial.setEnabled(false);
        partial.setPuddles(40);
        // Fields the file names are taken and every other field keeps its default.
        assertEquals(GSON.toJson(partial), loaded(file, "{ \"enabled\": false, \"puddles\": 40 }"));
    }

    @Test
    void outOfRangeValuesAreKeptInRange(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("squall.json");
        Files.writeString(file, "{ \"strength\": 900, \"flashFrequency\": -5, \"rainDensity\": 5,"
                + " \"puddles\": 201, \"quality\": -1 }");
        // Each value lies past one end of its range and is pulled to the nearest bound: strength
        // 900 to 200, flashFrequency -5 to 0, rainDensity 5 up to 20, puddles 201 to 200 and
        // quality -1 to 0.
        SquallConfig config = SquallConfig.load(file);
        assertEquals(200, config.strength());
        assertEquals(0, config.flashFrequency());
        assertEquals(20, config.rainDensity());
        assertEquals(200, config.puddles());
        assertEquals(0, config.quality());
    }
}
