// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biome: only what Squall and its example call.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A climate: whether anything falls, and how warm it is. */
public class Biome {
    /** Below this temperature what falls is snow. */
    private static final float FREEZING = 0.15F;

    private final boolean precipitation;
    private final float temperature;

    public Biome(boolean hasPrecipitation, float temperature) {
        this.precipitation = hasPrecipitation;
        this.temperature = temperature;
    }

    public boolean m_264473_() {
        return precipitation;
    }

    public float m_47554_() {
        return temperature;
    }

    /** What falls at the position; the stand-in's climate does not change with height. */
    public Precipitation m_264600_(BlockPos pos) {
        if (!precipitation) {
            return Precipitation.NONE;
        }
        return temperature < FREEZING ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation {
        NONE, RAIN, SNOW
    }
}
