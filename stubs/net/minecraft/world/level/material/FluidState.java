// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FluidState: only what Squall and its example call.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

/** The fluid a block holds; the stand-in only has still (source) fluid. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluid.EMPTY);

    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean m_76178_() {
        return fluid == Fluid.EMPTY;
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid.hasTag(tag);
    }

    /** How high the fluid stands in its block: full under more of the same fluid, else 8/9. */
    public float m_76155_(BlockGetter level, BlockPos pos) {
        if (m_76178_()) {
            return 0F;
        }
        return level.m_6425_(pos.m_7494_()).fluid == fluid ? 1F : 8F / 9F;
    }
}
