// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics: only what Squall and its example call.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** The GUI drawing surface; the stand-in draws nothing. */
public class GuiGraphics {
    /** Draws text centred on x. */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
    }
}
