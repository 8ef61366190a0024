// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block: only what Squall and its example call.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A kind of block. By default a full, opaque stone-sounding cube; Blocks sets each one up
 * through the chained setters.
 */
public class Block {
    private final String name;
    private VoxelShape collision = Shapes.m_83144_();
    private VoxelShape outline = Shapes.m_83144_();
    private SoundType sound = SoundType.STONE;
    private MapColor color = new MapColor(0x707070);
    private FluidState fluid = FluidState.EMPTY;
    private boolean occludes = true;
    /** How much light it takes away passing through: 15 stops it. */
    private int opacity = 15;
    private final Set<TagKey<Block>> tags = new HashSet<>();
    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    /** One state per set of values, so states compare by identity as in the game. */
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();

    public Block(String name) {
        this.name = name;
    }

    /** Gives the block its own collision and outline shapes; a shaped block hides nothing behind it. */
    public Block shape(VoxelShape collision, VoxelShape outline) {
        this.collision = collision;
        this.outline = outline;
        this.occludes = false;
        return this;
    }

    /** Lets light through, taking away this much of it. */
    public Block seeThrough(int opacity) {
        this.occludes = false;
        this.opacity = opacity;
        return this;
    }

    public Block sound(SoundType sound) {
        this.sound = sound;
        return this;
    }

    public Block color(int rgb) {
        this.color = new MapColor(rgb);
        return this;
    }

    public Block fluid(Fluid fluid) {
        this.fluid = new FluidState(fluid);
        return this;
    }

    @SafeVarargs
    public final Block tags(TagKey<Block>... tags) {
        this.tags.addAll(List.of(tags));
        return this;
    }

    protected <T extends Comparable<T>> void define(Property<T> property, T value) {
        defaults.put(property, value);
    }

    public BlockState m_49966_() {
        return state(defaults);
    }

    /** The one state with these values. */
    public BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(new LinkedHashMap<>(values), v -> new BlockState(this, v));
    }

    public VoxelShape collisionShape(BlockState state) {
        return collision;
    }

    public VoxelShape outlineShape(BlockState state) {
        return outline;
    }

    /** The state fitted to its neighbours after a placement; most blocks keep theirs. */
    public BlockState fit(BlockState state, BlockGetter level, BlockPos pos) {
        return state;
    }

    public boolean hasTag(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    public SoundType soundType() {
        return sound;
    }

    /** No stand-in block gives off light. */
    public int lightEmission() {
        return 0;
    }

    public MapColor mapColor() {
        return color;
    }

    public FluidState fluidState() {
        return fluid;
    }

    public boolean occludes() {
        return occludes;
    }

    public int opacity() {
        return opacity;
    }

    /** Whether the shape covers the whole face of the block on that side. */
    public static boolean m_49918_(VoxelShape shape, Direction side) {
        // Each box reaching the face is stretched through the block along the side's axis; the
        // face is full when those columns leave no part of the block uncovered.
        List<VoxelShape> through = new ArrayList<>();
        for (AABB b : shape.m_83263_(side).m_83299_()) {
            Direction.Axis axis = side.m_122434_();
            through.add(Shapes.m_83048_(
                    axis == Direction.Axis.X ? 0 : b.f_82288_, axis == Direction.Axis.Y ? 0 : b.f_82289_,
                    axis == Direction.Axis.Z ? 0 : b.f_82290_, axis == Direction.Axis.X ? 1 : b.f_82291_,
                    axis == Direction.Axis.Y ? 1 : b.f_82292_, axis == Direction.Axis.Z ? 1 : b.f_82293_));
        }
        VoxelShape covered = Shapes.or(Shapes.empty(), through.toArray(new VoxelShape[0]));
        return !Shapes.m_83157_(Shapes.m_83144_(), covered, BooleanOp.f_82685_);
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}
