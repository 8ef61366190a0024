// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity: only what Squall and its example call.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A creature or player: something that walks. */
public class LivingEntity extends Entity {
    public LivingEntity(Level level, float width, float height) {
        super(level, width, height);
    }
}
