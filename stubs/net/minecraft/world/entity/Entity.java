// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity: only what Squall and its example call.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Something in the world with a position and a box; the host moves it. */
public class Entity {
    protected final Level level;
    private final float width;
    private final float height;
    protected float eyeHeight;
    private double x;
    private double y;
    private double z;
    private boolean onGround;
    private boolean removed;

    public Entity(Level level, float width, float height) {
        this.level = level;
        this.width = width;
        this.height = height;
        this.eyeHeight = height * 0.85F;
    }

    public void moveTo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public void setRemoved() {
        removed = true;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public double m_20188_() {
        return y + eyeHeight;
    }

    public Vec3 m_146892_() {
        return new Vec3(x, m_20188_(), z);
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public AABB m_20191_() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public float m_20205_() {
        return width;
    }

    public boolean m_20096_() {
        return onGround;
    }

    /** Whether its feet are in water. */
    public boolean m_20069_() {
        // Each call here reads the fluid in the block holding the entity's position. Minecraft
        // instead returns a flag that it updates once a tick from the fluids the entity's box
        // touches.
        return level.m_6425_(m_20183_()).m_205070_(FluidTags.f_13131_);
    }

    public boolean m_6084_() {
        return !removed;
    }

    public boolean m_213877_() {
        return removed;
    }

    public boolean m_5833_() {
        return false;
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 at) {
        return m_20275_(at.f_82479_, at.f_82480_, at.f_82481_);
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }
}
