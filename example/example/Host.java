package example;

import dev.squall.client.SquallMod;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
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
    private static ClientLevel drawnLevel;
    private static int levelProgram;
    private static int levelArray;
    private static int levelBuffer;
    private static int levelVertices;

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

    /**
     * What the game draws of the level before renderSnowAndRain, plainly: each block face open to
     * a block it does not draw, in the block's map colour shaded by side, with depth. The view is
     * the camera's rotation, as in renderLevel's pose; the faces are built once per level.
     */
    public static void drawLevel(ClientLevel level, Matrix4f view, Matrix4f projection, double camX, double camY,
            double camZ) {
        if (level != drawnLevel) {
            drawnLevel = level;
            if (levelProgram == 0) {
                levelProgram = GL20.glCreateProgram();
                shader(GL20.GL_VERTEX_SHADER, "in vec3 Position; in vec3 Color; uniform mat4 Mvp; out vec3 c;"
                        + " void main() { c = Color; gl_Position = Mvp * vec4(Position, 1.0); }");
                shader(GL20.GL_FRAGMENT_SHADER, "in vec3 c; out vec4 fragColor; void main() { fragColor = vec4(c, 1.0); }");
                GL20.glBindAttribLocation(levelProgram, 0, "Position");
                GL20.glBindAttribLocation(levelProgram, 1, "Color");
                GL20.glLinkProgram(levelProgram);
                if (GL20.glGetProgrami(levelProgram, GL20.GL_LINK_STATUS) == 0) {
                    throw new IllegalStateException(GL20.glGetProgramInfoLog(levelProgram));
                }
                levelArray = GL30.glGenVertexArrays();
                levelBuffer = GL15.glGenBuffers();
            }
            FloatBuffer faces = levelFaces(level);
            levelVertices = faces.limit() / 6;
            GL30.glBindVertexArray(levelArray);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, levelBuffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, faces, GL15.GL_STATIC_DRAW);
            MemoryUtil.memFree(faces);
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 24, 0);
            GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, 24, 12);
            GL20.glEnableVertexAttribArray(0);
            GL20.glEnableVertexAttribArray(1);
        }
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBuffer);
        GL20.glUseProgram(levelProgram);
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(levelProgram, "Mvp"), false, new Matrix4f(projection)
                .mul(view).translate((float) -camX, (float) -camY, (float) -camZ).get(new float[16]));
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(true);
        GL30.glBindVertexArray(levelArray);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, levelVertices);
        GL30.glBindVertexArray(0);
        GL20.glUseProgram(0);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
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

    /** Six vertices of x, y, z, r, g, b for every face drawLevel draws, over the host's worlds. */
    private static FloatBuffer levelFaces(ClientLevel level) {
        float[] out = new float[1 << 16];
        int n = 0;
        for (int x = -32; x <= 32; x++) for (int y = 56; y <= 80; y++) for (int z = -32; z <= 32; z++) {
            BlockPos pos = new BlockPos(x, y, z);
            int rgb = level.m_8055_(pos).m_284242_(level, pos).f_283871_;
            if (rgb == 0) continue;
            for (Direction side : Direction.values()) {
                BlockPos next = pos.m_121945_(side);
                if (level.m_8055_(next).m_284242_(level, next).f_283871_ != 0) continue;
                int[] step = { side.m_122429_(), side.m_122430_(), side.m_122431_() };
                int a = side.m_122434_().ordinal(), u = (a + 1) % 3, v = (a + 2) % 3;
                float shade = step[1] > 0 ? 1F : step[1] < 0 ? 0.5F : a == 0 ? 0.6F : 0.8F;
                for (int[] corner : new int[][] { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 0 }, { 1, 1 }, { 0, 1 } }) {
                    float[] p = { x, y, z };
                    p[a] += Math.max(0, step[a]);
                    p[u] += corner[0];
                    p[v] += corner[1];
                    if (n + 6 > out.length) out = Arrays.copyOf(out, out.length * 2);
                    out[n++] = p[0];
                    out[n++] = p[1];
                    out[n++] = p[2];
                    for (int shift = 16; shift >= 0; shift -= 8) out[n++] = (rgb >> shift & 0xFF) / 255F * shade;
                }
            }
        }
        return MemoryUtil.memAllocFloat(n).put(out, 0, n).flip();
    }

    private static void shader(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, "#version 150\n" + source);
        GL20.glCompileShader(shader);
        GL20.glAttachShader(levelProgram, shader);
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
