// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.VoxelShape: only what Squall and its example call.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A block's shape as boxes in block-local coordinates (a full block is 0..1). */
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    public List<AABB> m_83299_() {
        return boxes;
    }

    /** The highest point along the axis; negative infinity when empty. */
    public double m_83297_(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            max = Math.max(max, switch (axis) {
                case X -> box.f_82291_;
                case Y -> box.f_82292_;
                case Z -> box.f_82293_;
            });
        }
        return max;
    }

    /** The box around all boxes. */
    public AABB m_83215_() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        double x0 = 1e9, y0 = 1e9, z0 = 1e9, x1 = -1e9, y1 = -1e9, z1 = -1e9;
        for (AABB b : boxes) {
            x0 = Math.min(x0, b.f_82288_);
            y0 = Math.min(y0, b.f_82289_);
            z0 = Math.min(z0, b.f_82290_);
            x1 = Math.max(x1, b.f_82291_);
            y1 = Math.max(y1, b.f_82292_);
            z1 = Math.max(z1, b.f_82293_);
        }
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    /** The boxes that reach the block's face on that side. */
    public VoxelShape m_83263_(Direction side) {
        List<AABB> face = new ArrayList<>();
        for (AABB b : boxes) {
            double lo = switch (side.m_122434_()) {
                case X -> b.f_82288_;
                case Y -> b.f_82289_;
                case Z -> b.f_82290_;
            };
            double hi = switch (side.m_122434_()) {
                case X -> b.f_82291_;
                case Y -> b.f_82292_;
                case Z -> b.f_82293_;
            };
            boolean positive = side.m_122429_() + side.m_122430_() + side.m_122431_() > 0;
            if (positive ? hi >= 1 - 1e-7 && lo < 1 : lo <= 1e-7 && hi > 0) {
                face.add(b);
            }
        }
        return new VoxelShape(face);
    }
}
