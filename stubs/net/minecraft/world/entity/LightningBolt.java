// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LightningBolt: only what Squall and its example call.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A lightning bolt where it strikes. */
public class LightningBolt extends Entity {
    public LightningBolt(Level level) {
        super(level, 0F, 0F);
    }
}
