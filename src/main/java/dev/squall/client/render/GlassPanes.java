package dev.squall.client.render;

import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A stateless helper that is never instantiated. Both the block class and the glass sound must
 * match.
 */
final class GlassPanes {
    private GlassPanes() {
    }

    /**
     * True when the state is a glass pane: an {@link IronBarsBlock} that
     * sounds like glass.
     */
    static boolean is(BlockState state) {
        return state.m_60734_() instanceof IronBarsBlock && state.m_60827_() == SoundType.f_56744_;
    }
}
