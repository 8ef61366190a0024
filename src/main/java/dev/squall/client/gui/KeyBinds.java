package dev.squall.client.gui;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.controls.KeyBindsScreen;

/** The game's key binds screen, which returns to the given screen when closed. */
public final class KeyBinds {

    private KeyBinds() {}

    public static Screen screen(Screen parent, Options options) {
        return new KeyBindsScreen(parent, options);
    }
}
