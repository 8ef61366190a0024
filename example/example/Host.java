package example;

import dev.squall.client.SquallMod;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * The game's part, for the example and the tests: its window and GL textures, a small world, and
 * the mod's start through its entry class. Not part of the mod's jar.
 */
public final class Host {

    public static final Biome RAINY = new Biome(true, 0.8F);
    public static final Biome COLD = new Biome(true, -0.5F);

    private static long window;
    private static int frameBuffer;

    private Host() {
    }

    /** A hidden window with a GL 3.2 core context, made current; the same one on later calls. */
    public static void window() {
        if (window != 0) return;
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(64, 64, "Squall", 0, 0);
        if (window == 0) throw new IllegalStateException("no GL 3.2 core context");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    /** The main target's colour and depth, the block atlas and the lightmap, handed to the game. */
    public static void textures(Minecraft mc, int width, int height) {
        mc.m_91385_().colorTextureId = texture(width, height, GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null);
        mc.m_91385_().depthBufferId = texture(width, height, GL14.GL_DEPTH_COMPONENT24, GL11.GL_DEPTH_COMPONENT,
                GL11.GL_UNSIGNED_INT, null);
        TextureAtlas atlas = (TextureAtlas) mc.m_91097_().m_118506_(TextureAtlas.f_118259_);
        atlas.setId(texture(atlas.width, atlas.height, GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
                pixels(atlas.width, atlas.height, (x, y) -> 0xFF000000 | (96 + (x ^ y) % 32) * 0x010101)));
        // The lightmap: block light across, sky light down, brighter toward 15.
        mc.f_91063_.m_109154_().squall$texture().setId(texture(16, 16, GL11.GL_RGBA8, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, pixels(16, 16, (x, y) -> 0xFF000000 | Math.min(255, 40 + 14 * Math.max(x, y)) * 0x010101)));
        frameBuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D,
                mc.m_91385_().colorTextureId, 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D,
                mc.m_91385_().depthBufferId, 0);
        GL30.glViewport(0, 0, width, height);
    }

    /** What the game has drawn before the mod's pass: a grey storm sky, depth at the far plane. */
    public static void clearFrame() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBuffer);
        GL11.glClearColor(0.45F, 0.5F, 0.55F, 1F);
        GL11.glClearDepth(1.0);
        GL11.glDepthMask(true);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
    }

    /** The main target's pixels, RGBA rows from the bottom. */
    public static ByteBuffer readFrame(int width, int height) {
        ByteBuffer out = ByteBuffer.allocateDirect(width * height * 4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, frameBuffer);
        GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, out);
        return out;
    }

    /**
     * A small world: open grass in a rainy biome, a small house with a roof and an overhang, a
     * glass pane in its wall, a free-standing wall, a pond, and a cold corner.
     */
    public static ClientLevel world() {
        ClientLevel level = new ClientLevel();
        level.setBiome(RAINY);
        level.fill(-24, 62, -24, 24, 62, 24, Blocks.DIRT.m_49966_());
        level.fill(-24, 63, -24, 24, 63, 24, Blocks.GRASS_BLOCK.m_49966_());
        // The house, x 4..8, z 4..8, walls three high, a roof one wider on every side.
        level.fill(4, 64, 4, 8, 66, 8, Blocks.OAK_PLANKS.m_49966_());
        level.fill(5, 64, 5, 7, 66, 7, Blocks.AIR.m_49966_());
        level.fill(3, 67, 3, 9, 67, 9, Blocks.OAK_PLANKS.m_49966_());
        level.setBlock(new BlockPos(6, 65, 4), Blocks.GLASS_PANE.m_49966_());
        level.setBlock(new BlockPos(6, 64, 8), Blocks.AIR.m_49966_());
        // A stone wall on a raised bank, beside lower ground.
        level.fill(-8, 64, 6, -2, 64, 8, Blocks.f_50069_.m_49966_());
        level.fill(-8, 65, 8, -2, 67, 8, Blocks.f_50069_.m_49966_());
        // The pond.
        level.fill(-8, 63, -8, -4, 63, -4, Blocks.WATER.m_49966_());
        // The cold corner.
        level.setBiome(14, -24, 24, -14, COLD);
        return level;
    }

    /** The game with its world and player at x, z on the grass. */
    public static Minecraft game(ClientLevel level, double x, double z) {
        Minecraft mc = new Minecraft();
        mc.f_91073_ = level;
        LocalPlayer player = new LocalPlayer(level);
        player.moveTo(x, 64, z);
        player.setOnGround(true);
        level.addEntity(player);
        mc.f_91074_ = player;
        return mc;
    }

    /** Starts the mod as Forge does: the entry class, then the key and shader registration events. */
    public static RegisterKeyMappingsEvent startMod(Path configDir) {
        FMLPaths.CONFIGDIR.set(configDir);
        // A new game in this process: the buses start empty, as the game's do.
        FMLJavaModLoadingContext.get().getModEventBus().clear();
        MinecraftForge.EVENT_BUS.clear();
        new SquallMod();
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        FMLJavaModLoadingContext.get().getModEventBus().post(keys);
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterShadersEvent(ResourceProvider.classpath()));
        return keys;
    }

    /** One client tick: Forge's START and END phases around the game's own, then the sound manager. */
    public static void tick(Minecraft mc) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        mc.m_91106_().tick();
    }

    private interface Pixel {
        int at(int x, int y);
    }

    private static ByteBuffer pixels(int width, int height, Pixel pixel) {
        ByteBuffer out = MemoryUtil.memAlloc(width * height * 4);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = pixel.at(x, y);
                out.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        }
        return out.flip();
    }

    private static int texture(int width, int height, int internal, int format, int type, ByteBuffer data) {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, width, height, 0, format, type, data);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        if (data != null) MemoryUtil.memFree(data);
        return id;
    }
}
