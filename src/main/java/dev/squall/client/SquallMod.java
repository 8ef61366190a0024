package dev.squall.client;

import dev.squall.client.gui.SquallSettingsScreen;
import dev.squall.client.render.ShaderSetup;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The Forge entry class, constructed by the game on the client: loads the config and hooks the
 * key binds, the sky shaders, the client tick and the mod list's config button.
 */
@Mod(SquallClient.MOD_ID)
public final class SquallMod
{
    public SquallMod()
    {
        SquallClient.init(FMLPaths.CONFIGDIR.get());

        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(SquallMod::registerKeys);
        ShaderSetup.init(modBus);

        MinecraftForge.EVENT_BUS.addListener(SquallMod::clientTick);
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
            () -> new ConfigScreenHandler.ConfigScreenFactory(
                (mc, parent) -> new SquallSettingsScreen(parent, mc.f_91066_)));
    }

    private static void registerKeys(RegisterKeyMappingsEvent event)
    {
        KeyMapping toggle = SquallClient.createToggleKey();
        KeyMapping settings = SquallClient.createSettingsKey();
        event.register(toggle);
        event.register(settings);
        SquallClient.setKeys(toggle, settings);
    }

    private static void clientTick(TickEvent.ClientTickEvent event)
    {
        // Key presses are read before the game's own key handling; the storm steps once the
        // tick's world update is done.
        if (event.phase == TickEvent.Phase.START)
        {
            SquallRuntime.beforeKeybinds();
        }
        else
        {
            SquallRuntime.tick();
        }
    }
}
