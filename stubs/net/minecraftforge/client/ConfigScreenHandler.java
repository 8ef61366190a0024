// Stand-in for Forge 47 (Minecraft 1.20.1)'s net.minecraftforge.client.ConfigScreenHandler: only what Squall and its example call.
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The mod list's Config button. */
public class ConfigScreenHandler {

    /** Makes a mod's config screen from the game and the screen to return to. */
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}
