// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.Shapes: only what Squall and its example call.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.world.phys.AABB;

/** Making and joining shapes. */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = m_83048_(0, 0, 0, 1, 1, 1);

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    public static VoxelShape m_83048_(double x0, double y0, double z0, double x1, double y1, double z1) {
        return new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
    }

    /** All the boxes of the shapes together. */
    public static VoxelShape or(VoxelShape first, VoxelShape... rest) {
        List<AABB> boxes = new ArrayList<>(first.m_83299_());
        for (VoxelShape s : rest) {
            boxes.addAll(s.m_83299_());
        }
        return new VoxelShape(boxes);
    }

    /**
     * Whether any point satisfies the op over the two shapes. The space is cut into cells at every
     * box edge of either shape; each cell is wholly in or out of each shape, so its centre decides.
     */
    public static boolean m_83157_(VoxelShape first, VoxelShape second, BooleanOp op) {
        double[][] cuts = new double[3][];
        for (int axis = 0; axis < 3; axis++) {
            TreeSet<Double> at = new TreeSet<>();
            for (VoxelShape s : new VoxelShape[] {first, second}) {
                for (AABB b : s.m_83299_()) {
                    at.add(lo(b, axis));
                    at.add(hi(b, axis));
                }
            }
            cuts[axis] = at.stream().mapToDouble(Double::doubleValue).toArray();
        }
        for (int i = 0; i + 1 < cuts[0].length; i++) {
            for (int j = 0; j + 1 < cuts[1].length; j++) {
                for (int k = 0; k + 1 < cuts[2].length; k++) {
                    double[] c = {(cuts[0][i] + cuts[0][i + 1]) / 2, (cuts[1][j] + cuts[1][j + 1]) / 2,
                            (cuts[2][k] + cuts[2][k + 1]) / 2};
                    if (op.apply(inside(first, c), inside(second, c))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean inside(VoxelShape shape, double[] c) {
        for (AABB b : shape.m_83299_()) {
            boolean in = true;
            for (int axis = 0; axis < 3; axis++) {
                in &= c[axis] > lo(b, axis) && c[axis] < hi(b, axis);
            }
            if (in) {
                return true;
            }
        }
        return false;
    }

    private static double lo(AABB b, int axis) {
        return axis == 0 ? b.f_82288_ : axis == 1 ? b.f_82289_ : b.f_82290_;
    }

    private static double hi(AABB b, int axis) {
        return axis == 0 ? b.f_82291_ : axis == 1 ? b.f_82292_ : b.f_82293_;
    }
}
