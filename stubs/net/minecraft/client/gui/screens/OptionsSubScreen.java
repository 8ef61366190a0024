// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.OptionsSubScreen: only what Squall and its example call.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

/** An options screen opened from another; closing it goes back there. */
public class OptionsSubScreen extends Screen {
    protected final Screen f_96281_;
    protected final Options f_96282_;

    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.f_96281_ = lastScreen;
        this.f_96282_ = options;
    }

    /** Escape or Done: closes the screen. */
    public void m_7379_() {
        f_96541_.m_91152_(f_96281_);
    }
}
