/*
 * Calls the static leaf-drip and shader-pack handlers of Hooks directly. While the mod is enabled,
 * they hold back leaf drips in rain, report zero rain and thunder strength to each of the four
 * Iris mixin classes, and swap a pack's bolt position for a zero one. When the mod is disabled,
 * each handler passes the game's value through.
 */
package dev.squall.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.squall.client.SquallClient;

import example.Host;

import java.nio.file.Path;
import java.util.function.Supplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The leaf-drip and shader-pack handlers, called as their applied mixins call them. */
class LeafDripAndPackTest {

    /** A bolt-position value like the pack's: a public four-float constructor. */
    public record Bolt(float x, float y, float z, float w) {
    }

    @Test
    void leafDripsAreHeldBackInRainWhileTheModIsOn(@TempDir Path dir) {
        Host.startMod(dir);
        ClientLevel level = Host.world();
        BlockPos leaves = new BlockPos(0, 66, 0);
        level.setBlock(leaves, Blocks.OAK_LEAVES.m_49966_());
        RandomSource random = RandomSource.m_216327_();
        // Before rain is set the drip goes ahead, so the cancel depends on rain and not only on
        // the mod being on.
        assertFalse(Hooks.leafDripCancelled(level, leaves, random, ParticleTypes.f_123803_));
        level.setRain(1F);
        assertTrue(Hooks.leafDripCancelled(level, leaves, random, ParticleTypes.f_123803_));
        // Only that drip particle type is held back; another type at the same leaves still passes.
        assertFalse(Hooks.leafDripCancelled(level, leaves, random, new SimpleParticleType("falling_water")));
        SquallClient.config().setEnabled(false);
        assertFalse(Hooks.leafDripCancelled(level, leaves, random, ParticleTypes.f_123803_));
    }

    @Test
    void shaderPacksSeeNoRainThunderOrBoltWhileTheModIsOn(@TempDir Path dir) {
        Host.startMod(dir);
        Bolt bolt = new Bolt(1F, 2F, 3F, 4F);
        Supplier<?> rainy = Hooks.packBolt(IrisThunderMixin.class, () -> bolt);
        Supplier<?> legacy = Hooks.packBolt(IrisLegacyThunderMixin.class, () -> bolt);
        // Each pass sets the switch itself, so the second pass sees the mod off after the first
        // ran with it on.
        for (boolean on : new boolean[] {true, false}) {
            SquallClient.config().setEnabled(on);
            float rain = on ? 0F : 0.7F;
            assertEquals(rain, Hooks.packStrength(IrisRainMixin.class, "squall$noPackRain", 0.7F));
            assertEquals(rain, Hooks.packStrength(IrisLegacyRainMixin.class, "squall$noPackRain", 0.7F));
            assertEquals(rain, Hooks.packStrength(IrisThunderMixin.class, "squall$noPackThunder", 0.7F));
            assertEquals(rain, Hooks.packStrength(IrisLegacyThunderMixin.class, "squall$noPackThunder", 0.7F));
            if (on) {
                // Record equality compares the four floats, so any Bolt of zeros matches whichever
                // instance the supplier returns.
                assertEquals(new Bolt(0F, 0F, 0F, 0F), rainy.get());
                assertEquals(new Bolt(0F, 0F, 0F, 0F), legacy.get());
            } else {
                // With the mod off, the supplier hands back the very object it was given, not a
                // copy.
                assertSame(bolt, rainy.get());
                assertSame(bolt, legacy.get());
            }
        }
    }
}
