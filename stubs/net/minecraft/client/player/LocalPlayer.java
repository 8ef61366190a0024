// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer: only what Squall and its example call.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/** The client's own player; keeps the last message shown to it. */
public class LocalPlayer extends LivingEntity {
    /** The last message shown, and whether it went above the hotbar. */
    public Component lastMessage;
    public boolean lastOverlay;

    public LocalPlayer(ClientLevel level) {
        super(level, 0.6F, 1.8F);
        this.eyeHeight = 1.62F;
    }

    public void m_5661_(Component message, boolean overlay) {
        lastMessage = message;
        lastOverlay = overlay;
    }
}
