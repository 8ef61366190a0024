// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft: only what Squall and its example call.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.phys.HitResult;

/**
 * The client. The host constructs it (which makes it the instance, as the game's constructor
 * does), then sets the level, player and the plain host fields below.
 */
public class Minecraft {
    private static Minecraft instance;

    /** The game's graphics mode setting, fancy by default; read through m_91405_. */
    public static boolean fancyGraphics = true;

    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public final Options f_91066_ = new Options();
    public Screen f_91080_;
    public HitResult f_91077_;
    public final GameRenderer f_91063_ = new GameRenderer();
    public final Font font = new Font();

    /** Host-set: whether the game is paused, and the frame's partial tick. */
    public boolean paused;
    public float partialTick;
    /** Host-set: the GUI-scaled window size screens are laid out in (854x480 at GUI scale 2). */
    public int guiWidth = 427;
    public int guiHeight = 240;

    private final SoundManager soundManager = new SoundManager();
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final TextureManager textureManager = new TextureManager();
    private final BlockColors blockColors = new BlockColors();
    private final BlockRenderDispatcher blockRenderer;

    public Minecraft() {
        instance = this;
        // The block atlas is made and registered with the texture manager, as the game's model
        // manager does; the host sets its GL id and makes a texture of its size.
        TextureAtlas blocks = new TextureAtlas(256, 256);
        textureManager.register(TextureAtlas.f_118259_, blocks);
        blockRenderer = new BlockRenderDispatcher(blocks, blockColors);
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /** Sets the screen: the old one is told it is removed, the new one is laid out. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.init(this, guiWidth, guiHeight);
        }
    }

    public boolean m_91104_() {
        return paused;
    }

    public float m_91296_() {
        return partialTick;
    }

    public static boolean m_91405_() {
        return fancyGraphics;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public BlockColors m_91298_() {
        return blockColors;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }
}
