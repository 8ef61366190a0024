// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.CrossCollisionBlock: only what Squall and its example call.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A post with arms toward the sides it joins (panes, bars, fences): it joins blocks of its own
 * kind and whole faces set against it.
 */
public class CrossCollisionBlock extends Block {
    private static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    private final double post;
    private final double arm;
    private final double height;

    /** Half widths of the post and arms, and the height its collision reaches. */
    protected CrossCollisionBlock(String name, double post, double arm, double height) {
        super(name);
        this.post = post;
        this.arm = arm;
        this.height = height;
        seeThrough(0);
        // Only the four side properties are defined. Minecraft's CrossCollisionBlock also has a
        // waterlogged property.
        for (Direction side : SIDES) {
            define(property(side), false);
        }
    }

    private static Property<Boolean> property(Direction side) {
        return switch (side) {
            case NORTH -> BlockStateProperties.f_61368_;
            case EAST -> BlockStateProperties.f_61369_;
            case SOUTH -> BlockStateProperties.f_61370_;
            default -> BlockStateProperties.f_61371_;
        };
    }

    @Override
    public VoxelShape collisionShape(BlockState state) {
        return shape(state, height);
    }

    @Override
    public VoxelShape outlineShape(BlockState state) {
        return shape(state, 1);
    }

    private VoxelShape shape(BlockState state, double top) {
        double p0 = 0.5 - post, p1 = 0.5 + post, a0 = 0.5 - arm, a1 = 0.5 + arm;
        VoxelShape shape = Shapes.m_83048_(p0, 0, p0, p1, top, p1);
        if (state.m_61143_(BlockStateProperties.f_61368_)) shape = Shapes.or(shape, Shapes.m_83048_(a0, 0, 0, a1, top, p0));
        if (state.m_61143_(BlockStateProperties.f_61370_)) shape = Shapes.or(shape, Shapes.m_83048_(a0, 0, p1, a1, top, 1));
        if (state.m_61143_(BlockStateProperties.f_61371_)) shape = Shapes.or(shape, Shapes.m_83048_(0, 0, a0, p0, top, a1));
        if (state.m_61143_(BlockStateProperties.f_61369_)) shape = Shapes.or(shape, Shapes.m_83048_(p1, 0, a0, 1, top, a1));
        return shape;
    }

    @Override
    public BlockState fit(BlockState state, BlockGetter level, BlockPos pos) {
        for (Direction side : SIDES) {
            BlockPos next = pos.m_121945_(side);
            BlockState other = level.m_8055_(next);
            // Only this exact class or a sturdy face joins. Minecraft's panes and bars also join
            // subclasses and walls, and refuse sturdy faces of exception blocks such as leaves.
            boolean joins = other.m_60734_().getClass() == getClass()
                    || other.m_60783_(level, next, side.m_122424_());
            state = state.setValue(property(side), joins);
        }
        return state;
    }
}
