// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.CommonComponents: only what Squall and its example call.
package net.minecraft.network.chat;

/** Texts shared by many screens. */
public class CommonComponents {
    public static final Component f_130655_ = Component.m_237115_("gui.done");
}
