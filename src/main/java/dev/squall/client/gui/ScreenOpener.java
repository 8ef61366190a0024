package dev.squall.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Reads and sets the client's current screen. */
public final class ScreenOpener {

    private ScreenOpener() {}

    /** The screen currently shown, or null if none. */
    public static Screen current(Minecraft client) {
        return client.f_91080_;
    }

    /**
     * Package-private, so only classes in this gui package switch screens through it.
     */
    static void open(Minecraft client, Screen screen) {
        client.m_91152_(screen);
    }
}
