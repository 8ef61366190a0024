// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.controls.KeyBindsScreen: only what Squall and its example call.
package net.minecraft.client.gui.screens.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.OptionsSubScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** The game's key binds screen; its Done button returns to the screen that opened it. */
public class KeyBindsScreen extends OptionsSubScreen {
    public KeyBindsScreen(Screen parent, Options options) {
        super(parent, options, Component.m_237115_("controls.keybinds.title"));
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(CommonComponents.f_130655_, button -> m_7379_())
            .m_252987_(f_96543_ / 2 - 100, f_96544_ - 27, 200, 20)
            .m_253136_());
    }
}
