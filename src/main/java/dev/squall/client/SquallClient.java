/*
 * Holds the client's shared static state: the loaded config, its file path and the two key
 * mappings. init loads the config from squall.json inside the given directory, and the two factory
 * methods create unbound mappings that come back through setKeys for the runtime to poll.
 */
package dev.squall.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.squall.config.SquallConfig;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;

/**
 * Client-side state: the config and the keybinds.
 */
public final class SquallClient
{
    public static final String MOD_ID = "squall";

    /**
     * Starts as a default config so config() has a value before init replaces it.
     */
    private static SquallConfig config = new SquallConfig();
    private static Path configPath;
    private static KeyMapping toggleKey;
    private static KeyMapping settingsKey;

    private SquallClient()
    {
    }

    public static void init(Path configDir)
    {
        configPath = configDir.resolve("squall.json");
        config = SquallConfig.load(configPath);
    }

    /** Unbound by default. */
    public static KeyMapping createToggleKey()
    {
        return KeyFactory.create("key.squall.toggle",
            InputConstants.f_84822_.m_84873_());
    }

    /** Unbound by default. */
    public static KeyMapping createSettingsKey()
    {
        return KeyFactory.create("key.squall.settings",
            InputConstants.f_84822_.m_84873_());
    }

    public static void setKeys(KeyMapping toggle, KeyMapping settings)
    {
        toggleKey = toggle;
        settingsKey = settings;
    }

    public static KeyMapping toggleKey()
    {
        return toggleKey;
    }

    public static KeyMapping settingsKey()
    {
        return settingsKey;
    }

    public static SquallConfig config()
    {
        return config;
    }

    public static Path configPath()
    {
        return configPath;
    }

    /**
     * Writes to the path set by init, so init must run before any save.
     */
    public static void saveConfig()
    {
        config.saveQuietly(configPath);
    }
}
