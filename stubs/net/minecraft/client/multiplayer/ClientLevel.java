// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel: only what Squall and its example call.
package net.minecraft.client.multiplayer;

import java.util.Collections;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The client's world: a Level with the dimension's sky and the entities it draws. */
public class ClientLevel extends Level {
    private final DimensionSpecialEffects effects;

    /** A world with the normal (overworld) sky. */
    public ClientLevel() {
        this(new DimensionSpecialEffects(DimensionSpecialEffects.SkyType.NORMAL));
    }

    public ClientLevel(DimensionSpecialEffects effects) {
        this.effects = effects;
    }

    public DimensionSpecialEffects m_104583_() {
        return effects;
    }

    /** How far through the day the sun is, 0..1 with 0 at noon (day time 6000), at an even pace. */
    public float m_46942_(float partialTick) {
        double days = (m_46468_() + partialTick) / 24000.0 - 0.25;
        return (float) (days - Math.floor(days));
    }

    /** The moon's phase, 0..7, one step a day. */
    public int m_46941_() {
        return (int) Math.floorMod(Math.floorDiv(m_46468_(), 24000L), 8L);
    }

    /** How bright the stars are, 0..0.5: none by day, fading in as the sun sinks below the horizon. */
    public float m_104811_(float partialTick) {
        float sun = (float) Math.cos(m_46942_(partialTick) * Math.PI * 2.0);
        return Math.max(0F, Math.min(1F, 0.5F - sun * 2F)) * 0.5F;
    }

    public Iterable<Entity> m_104735_() {
        return Collections.unmodifiableList(entities);
    }
}
