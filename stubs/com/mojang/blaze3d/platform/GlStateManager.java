// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.GlStateManager: only what Squall and its example call.
package com.mojang.blaze3d.platform;

/** The GL blend factors, each with its GL constant. */
public final class GlStateManager {
    public enum SourceFactor {
        DST_COLOR(0x0306),
        ONE(1),
        SRC_ALPHA(0x0302);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        ONE(1),
        ONE_MINUS_SRC_ALPHA(0x0303),
        ZERO(0);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
