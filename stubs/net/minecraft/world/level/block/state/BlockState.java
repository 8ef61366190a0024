// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState: only what Squall and its example call.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with its property values; made only by its block, one per set of values. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    /** Worked out on first use; a state never changes. */
    private VoxelShape collision;
    private VoxelShape outline;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return block.hasTag(tag);
    }

    /**
     * Only Blocks.AIR counts here, unlike Minecraft, where cave air and void air are air too.
     */
    public boolean m_60795_() {
        return block == Blocks.AIR;
    }

    public FluidState m_60819_() {
        return block.fluidState();
    }

    /**
     * Level and pos are ignored and the first result is kept, unlike Minecraft, which asks the
     * block again with them when its shape can change with where it stands.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        if (collision == null) {
            collision = block.collisionShape(this);
        }
        return collision;
    }

    /**
     * Level and pos are ignored and the first result is kept, whereas Minecraft hands them to the
     * block on each call.
     */
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        if (outline == null) {
            outline = block.outlineShape(this);
        }
        return outline;
    }

    /** Whether the face on that side is whole, so it can hold what is set against it. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction side) {
        return Block.m_49918_(m_60808_(level, pos), side);
    }

    /** Whether the collision shape is exactly one whole block. */
    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        VoxelShape shape = m_60812_(level, pos);
        if (shape.m_83281_()) {
            return false;
        }
        AABB b = shape.m_83215_();
        return b.f_82288_ == 0 && b.f_82289_ == 0 && b.f_82290_ == 0 && b.f_82291_ == 1 && b.f_82292_ == 1
                && b.f_82293_ == 1 && !Shapes.m_83157_(Shapes.m_83144_(), shape, BooleanOp.f_82685_);
    }

    public SoundType m_60827_() {
        return block.soundType();
    }

    public int m_60791_() {
        return block.lightEmission();
    }

    public boolean m_60815_() {
        return block.occludes();
    }

    public MapColor m_284242_(BlockGetter level, BlockPos pos) {
        return block.mapColor();
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        @SuppressWarnings("unchecked")
        T t = (T) value;
        return t;
    }

    /** The state of the same block with one value changed. */
    public <T extends Comparable<T>> BlockState setValue(Property<T> property, T value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.state(changed);
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
