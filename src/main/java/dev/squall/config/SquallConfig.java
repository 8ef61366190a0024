/*
 * Holds every user setting as a plain field with an accessor, read from and written to a JSON file
 * through Gson. The constructor fills every field through resetToDefaults, so a new object and one
 * Gson builds both start from the defaults before file values are laid over them. The integer
 * settings are clamped by their setters, which load calls again after parsing; the boolean
 * switches are stored as given. Reading and writing catch their failures and log them, with load
 * falling back to the defaults.
 */
package dev.squall.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings, kept in {@code squall.json}. Whole numbers stay inside the ranges the settings
 * screen's sliders offer.
 */
public final class SquallConfig
{
    private static final Logger LOGGER = LoggerFactory.getLogger("squall");
    /**
     * One instance both reads and writes; pretty printing puts each entry on its own line, which
     * keeps the file easy to edit by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * With no naming policy set, Gson uses these field names as the JSON keys, so renaming a field
     * makes older files fall back to that field's default; the static logger and Gson are not
     * written.
     */
    private boolean enabled, stormSky, rainHaze, lightGlow, darkEdges, cloudFlashes, closeStrikes,
        realisticRain, splashes, wetGround, rainOnWindows, wetWalls, wetLeaves, drips, splashingSteps,
        blockReflections, snowCover, frostedWindows, stormSounds, dripSounds;
    /** Percentages. */
    private int strength, flashFrequency, rainDensity, puddles;
    /** 0 low, 1 medium, 2 high. */
    private int quality;

    public SquallConfig()
    {
        // Gson builds through this constructor too, so an entry missing from the file keeps its
        // default.
        resetToDefaults();
    }

    /** Every feature on, every percentage 100, medium quality. */
    public void resetToDefaults()
    {
        enabled = stormSky = rainHaze = lightGlow = darkEdges = cloudFlashes = closeStrikes
            = realisticRain = splashes = wetGround = rainOnWindows = wetWalls = wetLeaves = drips
            = splashingSteps = blockReflections = snowCover = frostedWindows = stormSounds
            = dripSounds = true;
        // Each default lies inside its clamp range, so defaults pass the setters unchanged.
        strength = flashFrequency = rainDensity = puddles = 100;
        quality = 1;
    }

    /** A missing, empty or broken file gives the defaults; never throws. */
    public static SquallConfig load(Path path)
    {
        // A missing file gives the defaults without a warning; load itself writes nothing, so no
        // file exists until a save.
        if (!Files.exists(path))
        {
            return new SquallConfig();
        }
        try (Reader reader = Files.newBufferedReader(path))
        {
            // Unknown keys are skipped by Gson, and malformed JSON or a value of the wrong type
            // throws a JsonParseException, which the catch below turns into the defaults.
            SquallConfig config = GSON.fromJson(reader, SquallConfig.class);
            // An empty file reads as null.
            if (config == null)
            {
                return new SquallConfig();
            }
            // The setters clamp, so hand-edited values come back inside their ranges.
            config.setStrength(config.strength);
            config.setFlashFrequency(config.flashFrequency);
            config.setRainDensity(config.rainDensity);
            config.setPuddles(config.puddles);
            config.setQuality(config.quality);
            return config;
        }
        catch (IOException | JsonParseException e)
        {
            // The whole object is replaced, so fields read before the error are not kept.
            LOGGER.warn("Could not read {}, using the default Squall settings", path, e);
            return new SquallConfig();
        }
    }

    /** Writes the file, creating its folder; a failure is logged, not thrown. */
    public void saveQuietly(Path path)
    {
        try
        {
            // The absolute form matters because a relative path of a bare file name has no parent,
            // and createDirectories would then be given null.
            Files.createDirectories(path.toAbsolutePath().getParent());
            // Replaces any existing content of the file, written as UTF-8.
            Files.writeString(path, GSON.toJson(this));
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException is caught too, so an error while building the JSON also never
            // reaches the caller.
            LOGGER.error("Could not save the Squall settings to {}", path, e);
        }
    }

    private static int clamp(int value, int min, int max)
    {
        // Expects min no greater than max: with the range 10..200, 150 stays 150 and 250 becomes
        // 200.
        return Math.max(min, Math.min(max, value));
    }

    public boolean enabled() { return enabled; }
    public void setEnabled(boolean value) { enabled = value; }
    public boolean stormSky() { return stormSky; }
    public void setStormSky(boolean value) { stormSky = value; }
    public boolean rainHaze() { return rainHaze; }
    public void setRainHaze(boolean value) { rainHaze = value; }
    public boolean lightGlow() { return lightGlow; }
    public void setLightGlow(boolean value) { lightGlow = value; }
    public boolean darkEdges() { return darkEdges; }
    public void setDarkEdges(boolean value) { darkEdges = value; }
    public boolean cloudFlashes() { return cloudFlashes; }
    public void setCloudFlashes(boolean value) { cloudFlashes = value; }
    public boolean closeStrikes() { return closeStrikes; }
    public void setCloseStrikes(boolean value) { closeStrikes = value; }
    public boolean realisticRain() { return realisticRain; }
    public void setRealisticRain(boolean value) { realisticRain = value; }
    public boolean splashes() { return splashes; }
    public void setSplashes(boolean value) { splashes = value; }
    public boolean wetGround() { return wetGround; }
    public void setWetGround(boolean value) { wetGround = value; }
    public boolean rainOnWindows() { return rainOnWindows; }
    public void setRainOnWindows(boolean value) { rainOnWindows = value; }
    public boolean wetWalls() { return wetWalls; }
    public void setWetWalls(boolean value) { wetWalls = value; }
    public boolean wetLeaves() { return wetLeaves; }
    public void setWetLeaves(boolean value) { wetLeaves = value; }
    public boolean drips() { return drips; }
    public void setDrips(boolean value) { drips = value; }
    public boolean splashingSteps() { return splashingSteps; }
    public void setSplashingSteps(boolean value) { splashingSteps = value; }
    public boolean blockReflections() { return blockReflections; }
    public void setBlockReflections(boolean value) { blockReflections = value; }
    public boolean snowCover() { return snowCover; }
    public void setSnowCover(boolean value) { snowCover = value; }
    public boolean frostedWindows() { return frostedWindows; }
    public void setFrostedWindows(boolean value) { frostedWindows = value; }
    public boolean stormSounds() { return stormSounds; }
    public void setStormSounds(boolean value) { stormSounds = value; }
    public boolean dripSounds() { return dripSounds; }
    public void setDripSounds(boolean value) { dripSounds = value; }

    public int strength() { return strength; }
    /**
     * Readers divide this by 100, as Haze does, so the range scales the effects from a tenth to
     * twice their normal amount.
     */
    public void setStrength(int value) { strength = clamp(value, 10, 200); }
    public int flashFrequency() { return flashFrequency; }
    public void setFlashFrequency(int value) { flashFrequency = clamp(value, 0, 200); }
    public int rainDensity() { return rainDensity; }
    public void setRainDensity(int value) { rainDensity = clamp(value, 20, 200); }
    public int puddles() { return puddles; }
    /**
     * Zero is allowed here, and Puddles.threshold treats a setting of 0 as no puddles at all.
     */
    public void setPuddles(int value) { puddles = clamp(value, 0, 200); }
    public int quality() { return quality; }
    public void setQuality(int value) { quality = clamp(value, 0, 2); }
}
