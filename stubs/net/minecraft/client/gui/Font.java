// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Font: only what Squall and its example call.
package net.minecraft.client.gui;

/** The game's font; screens only pass it to GuiGraphics. */
public class Font {
}
