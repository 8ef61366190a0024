// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.BooleanOp: only what Squall and its example call.
package net.minecraft.world.phys.shapes;

/** How two shapes are joined, point by point. */
public interface BooleanOp {
    /** Inside the first and not the second. */
    BooleanOp f_82685_ = (first, second) -> first && !second;

    boolean apply(boolean first, boolean second);
}
