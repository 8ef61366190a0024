/*
 * Loads the mod's shaders through a resource lookup that hides any resource whose path contains
 * storm_flash, then renders two dark-sky frames. It checks that only the flash layer is marked
 * broken and never drawn, while the storm sky layer draws on both frames.
 */
package dev.squall.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.squall.client.StormState;
import dev.squall.client.render.SkyPainter.Layer;
import dev.squall.core.Storm;
import dev.squall.mixin.Hooks;

import example.Host;

import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.junit.jupiter.api.Test;

/** In its own JVM: a game whose resources lack the flash shader never loads it. */
class SkyShaderMissingTest {

    @Test
    void aShaderThatNeverLoadedTurnsOffOnlyItsLayer() {
        // Clearing the bus leaves only the listeners ShaderSetup registers to receive the posted
        // event.
        FMLJavaModLoadingContext.get().getModEventBus().clear();
        ShaderSetup.init(FMLJavaModLoadingContext.get().getModEventBus());
        ResourceProvider all = ResourceProvider.classpath();
        // The lookup returns empty for storm_flash paths and defers everything else to the
        // classpath.
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterShadersEvent(
                at -> at.getPath().contains("storm_flash") ? Optional.empty() : all.getResource(at)));

        ClientLevel level = Host.world();
        Host.game(level, 0, 0);
        // Full darkness and a forced flash give both layers reason to draw, so a zero flash count
        // can only come from the missing shader.
        StormState.darkness = 1F;
        Hooks hooks = new Hooks(level);
        SkyPainter.forceFlash(new Storm.Flash(new float[] {0F, 1F, 0F}, 1F));
        StormSkyTest.frame(hooks);
        StormSkyTest.frame(hooks);
        assertTrue(SkyPainter.broken(Layer.FLASHES));
        assertEquals(0, SkyPainter.draws(Layer.FLASHES));
        assertFalse(SkyPainter.broken(Layer.STORM_SKY));
        // Draw counts accumulate, so two means one draw per frame.
        assertEquals(2, SkyPainter.draws(Layer.STORM_SKY));
    }
}
