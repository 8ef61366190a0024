// Stand-in for Minecraft 1.20.1's net.minecraft.client.KeyMapping: only what Squall and its example call.
package net.minecraft.client;

/** A key bind: its name, default key and category, and the presses not yet consumed. */
public class KeyMapping {
    private final String name;
    private final int key;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    /** True once for every queued press. */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Host: the key went down once, as the game's keyboard handler counts it. */
    public void press() {
        clickCount++;
    }

    public String getCategory() {
        return category;
    }
}
