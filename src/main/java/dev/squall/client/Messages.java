package dev.squall.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Messages shown to the player above the hotbar.
 */
final class Messages
{
    private Messages()
    {
    }

    static void overlay(LocalPlayer player, Component message)
    {
        // The true flag is what places the text above the hotbar.
        player.m_5661_(message, true);
    }
}
