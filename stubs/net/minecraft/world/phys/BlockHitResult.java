// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.BlockHitResult: only what Squall and its example call.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** The crosshair on a block face. */
public class BlockHitResult extends HitResult {
    private final BlockPos pos;
    private final Direction direction;

    public BlockHitResult(BlockPos pos, Direction direction) {
        super(Type.BLOCK);
        this.pos = pos;
        this.direction = direction;
    }

    public BlockPos m_82425_() {
        return pos;
    }

    public Direction m_82434_() {
        return direction;
    }
}
