// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.InputConstants: only what Squall and its example call.
package com.mojang.blaze3d.platform;

/** Keyboard and mouse key codes. */
public class InputConstants {
    /** No key: the code of an unbound key bind. */
    public static final Key f_84822_ = new Key(-1);

    public static final class Key {
        private final int value;

        private Key(int value) {
            this.value = value;
        }

        public int m_84873_() {
            return value;
        }
    }
}
