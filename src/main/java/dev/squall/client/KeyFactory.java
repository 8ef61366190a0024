package dev.squall.client;

import net.minecraft.client.KeyMapping;

/**
 * Makes the mod's key binds, listed under the mod's own heading in the game's key binds screen.
 */
public final class KeyFactory
{
    private static final String CATEGORY = "key.categories.squall";

    private KeyFactory()
    {
    }

    public static KeyMapping create(String name, int key)
    {
        return new KeyMapping(name, key, CATEGORY);
    }
}
