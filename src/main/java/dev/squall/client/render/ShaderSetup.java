/*
 * On the game's shader registration event, builds one shader per SkyPainter pipeline from the
 * resource its name gives, with the format its textured flag picks, and hands each loaded shader
 * to Gpu under that name. A load that throws is logged and skipped, so that pipeline's ready()
 * stays false.
 */
package dev.squall.client.render;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.IEventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads this mod's shaders through the game's own loader and hands each loaded one to
 * {@link Gpu}.
 */
public final class ShaderSetup {

    private static final Logger LOGGER = LoggerFactory.getLogger("squall");

    private ShaderSetup() { }

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterShadersEvent event) -> {
            for (GpuPipeline pipeline : SkyPainter.pipelines()) {
                try {
                    event.registerShader(
                            new ShaderInstance(event.getResourceProvider(), Gpu.id(pipeline.name),
                                    Gpu.format(pipeline.textured)),
                            instance -> Gpu.loaded(pipeline.name, instance));
                } catch (IOException e) {
                    LOGGER.error("Could not load the Squall {} shader", pipeline.name, e);
                }
            }
        });
    }
}
