/*
 * Checks that the storm sky's two layers are drawn through SkyPainter and that the mod's core
 * shaders build in a real GL context. darkStorm prepares a thundering level, and frame drives one
 * sky render through Hooks; SkyShaderMissingTest reuses frame. Draw counts add up across frames,
 * so a disabled frame shows up as an unchanged count.
 */
package dev.squall.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.squall.client.SquallClient;
import dev.squall.client.render.SkyPainter.Layer;
import dev.squall.core.Storm;
import dev.squall.mixin.Hooks;

import example.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** The storm sky: its two layers drawn through the game's shaders, and those shaders in real GL. */
class StormSkyTest {

    /** A raining, thundering level ticked once, so the storm has darkened the sky. */
    static Hooks darkStorm() {
        // Rain and thunder at 1 on a fresh level take effect on the first tick, so one tick is
        // enough to darken the sky.
        ClientLevel level = Host.world();
        level.setRain(1F);
        level.setThunder(1F);
        Minecraft mc = Host.game(level, 0, 0);
        Host.tick(mc);
        return new Hooks(level);
    }

    static void frame(Hooks hooks) {
        // A zero partial tick, identity matrix and new camera give one plain sky render.
        hooks.renderSky(new PoseStack(), new Matrix4f(), 0F, new Camera());
    }

    @Test
    void stormSkyDrawsShadeAndFlashOnlyWhileOn(@TempDir Path config) {
        // Starting the mod points its config at the temp dir, so the enabled flag can be changed
        // below.
        Host.startMod(config);
        Hooks hooks = darkStorm();
        // A forced flash gives the flash layer something to draw on this frame without waiting for
        // one.
        SkyPainter.forceFlash(new Storm.Flash(new float[] {0F, 1F, 0F}, 1F));
        frame(hooks);
        assertEquals(1, SkyPainter.draws(Layer.STORM_SKY));
        assertEquals(1, SkyPainter.draws(Layer.FLASHES));
        assertTrue(SkyPainter.flashBrightness() > 0F);
        // Neither shader failed, so neither layer was turned off.
        assertFalse(SkyPainter.broken(Layer.STORM_SKY) || SkyPainter.broken(Layer.FLASHES));

        SquallClient.config().setEnabled(false);
        frame(hooks);
        // The counts stay at 1: the disabled frame drew neither layer, and flash brightness
        // dropped to zero.
        assertEquals(1, SkyPainter.draws(Layer.STORM_SKY));
        assertEquals(1, SkyPainter.draws(Layer.FLASHES));
        assertEquals(0F, SkyPainter.flashBrightness());
        // The forced flash is static state, so it is cleared to keep it from reaching later tests
        // in the same JVM.
        SkyPainter.forceFlash(null);
    }

    /** Each core shader pair as the game's loader reads it compiles and links in GL 3.2 core. */
    @Test
    void coreShadersCompileAndLink() throws Exception {
        // A window is needed for a current GL context before any shader calls.
        Host.window();
        List<Path> files;
        // Each .json file in the source tree names one core shader program.
        try (Stream<Path> s = Files.list(Path.of("src/main/resources/assets/squall/shaders/core"))) {
            files = s.filter(p -> p.toString().endsWith(".json")).toList();
        }
        // Without this check an empty folder would let the loop pass vacuously.
        assertFalse(files.isEmpty());
        for (Path file : files) {
            String name = file.getFileName().toString().replace(".json", "");
            // Building ShaderInstance through the classpath provider reads the JSON and sources
            // the way the game's loader does.
            ShaderInstance shader = new ShaderInstance(ResourceProvider.classpath(),
                    new ResourceLocation("squall", name), DefaultVertexFormat.f_85814_);
            int program = GL20.glCreateProgram();
            GL20.glAttachShader(program, compile(name, GL20.GL_VERTEX_SHADER, shader.vertexSource()));
            GL20.glAttachShader(program, compile(name, GL20.GL_FRAGMENT_SHADER, shader.fragmentSource()));
            GL20.glLinkProgram(program);
            assertEquals(GL11.GL_TRUE, GL20.glGetProgrami(program, GL20.GL_LINK_STATUS),
                    name + ": " + GL20.glGetProgramInfoLog(program));
        }
    }

    /** The game compiles a core shader's source as it stands: its own #version line, no defines. */
    private static int compile(String name, int type, String source) {
        int shader = GL20.glCreateShader(type);
        // GLSL 150 matches GL 3.2 core, so a source without its own #version line gets that one,
        // and no defines are added.
        GL20.glShaderSource(shader, source.startsWith("#version") ? source : "#version 150\n" + source);
        GL20.glCompileShader(shader);
        // A failed compile reports the shader name and GL's info log.
        assertEquals(GL11.GL_TRUE, GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS),
                name + ": " + GL20.glGetShaderInfoLog(shader));
        return shader;
    }
}
