/*
 * Sets up a hidden GL window, the small world, the game and the mod through Host, then runs TICKS
 * client ticks paced to the wall clock. Each tick does the game's own steps and Host.tick, then
 * draws one frame with the hooks called in renderLevel's order around the host's own drawing.
 * After the loop it prints the mod's static counters and state and saves the last frame.
 * Host.window must come first, since Host.textures and every later GL call need its context to be
 * current.
 */
package example;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.squall.client.Drips;
import dev.squall.client.Footsteps;
import dev.squall.client.SquallClient;
import dev.squall.client.StormState;
import dev.squall.client.Strikes;
import dev.squall.client.render.Haze;
import dev.squall.client.render.RainPainter;
import dev.squall.client.render.SkyPainter;
import dev.squall.client.render.WetGround;
import dev.squall.client.render.Windows;
import dev.squall.mixin.Hooks;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.LightningBolt;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The start: plays the game's part for a few hundred ticks of a thunderstorm, with the mod's hooks
 * called where the game calls them, then prints what the mod did and writes the frame as a PNG.
 * Run: {@code StormExample [configDir] [frame.png]}.
 */
public final class StormExample {

    /**
     * WIDTH and HEIGHT size the GL targets, the projection's aspect ratio and the readback, so
     * these three always agree.
     */
    private static final int WIDTH = 320;
    private static final int HEIGHT = 180;
    /**
     * At 50 ms a tick, 300 ticks take about fifteen seconds of wall time.
     */
    private static final int TICKS = 300;

    private StormExample() {
    }

    public static void main(String[] args) throws Exception {
        Path config = Path.of(args.length > 0 ? args[0] : "run/config");
        File png = new File(args.length > 1 ? args[1] : "run/frame.png");

        Host.window();
        ClientLevel level = Host.world();
        Minecraft mc = Host.game(level, -2.5, -14);
        Host.textures(mc, WIDTH, HEIGHT);
        Host.startMod(config);
        // A world a day old, at noon.
        level.setGameTime(24000);
        level.setDayTime(6000);
        level.setRain(1F);
        level.setThunder(1F);

        // One Hooks instance is used for every frame, so the mixins' fields keep their values from
        // frame to frame, as they would in a single LevelRenderer.
        Hooks hooks = new Hooks(level);
        Camera camera = new Camera();
        PoseStack pose = new PoseStack();
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), (float) WIDTH / HEIGHT, 0.05F, 256F);
        RenderSystem.setProjectionMatrix(projection);
        LightningBolt bolt = new LightningBolt(level);
        bolt.moveTo(6, 64, -6);

        long start = System.nanoTime();
        // Each tick sleeps until start plus tick times 50 ms. When the loop runs late, Math.max
        // clamps the wait to zero, so lost time is caught up rather than added. For example, at
        // tick 40 with 1.9 s gone, it sleeps 100 ms.
        for (int tick = 0; tick < TICKS; tick++) {
            // Twenty ticks a second, as the game runs: the storm clock follows the wall clock.
            Thread.sleep(Math.max(0, (start + tick * 50_000_000L - System.nanoTime()) / 1_000_000L));
            // The game's part of the tick: time passes, the bolt comes and goes, the player walks
            // south past the pond toward the house, over ground where puddles lie, and keys are pressed.
            level.setGameTime(level.m_46467_() + 1);
            // The bolt is in the level for ticks 100 to 107, which is eight ticks.
            if (tick == 100) level.addEntity(bolt);
            if (tick == 108) level.removeEntity(bolt);
            // z runs from -14 at tick 0 to about 1.95 at tick 299, since 16 * 299 / 300 is about
            // 15.95.
            mc.f_91074_.moveTo(-2.5, 64, -14 + 16.0 * tick / TICKS);
            mc.f_91074_.setOnGround(true);
            if (tick == 150) {
                // Off and on again within one tick: the storm state is kept (a longer break parks it).
                SquallClient.toggleKey().press();
                SquallClient.toggleKey().press();
            }
            // The press comes two ticks before the end, so whatever screen it opens is present
            // when the loop ends and mc.f_91080_ is read.
            if (tick == TICKS - 2) SquallClient.settingsKey().press();
            Host.tick(mc);

            // One frame: the camera at the player's eye, looking at the house's glass pane.
            Vector3f eye = new Vector3f((float) mc.f_91074_.m_20185_(), (float) mc.f_91074_.m_20188_(),
                    (float) mc.f_91074_.m_20189_());
            camera.setPosition(eye.x, eye.y, eye.z);
            // The matrix is reset to identity first, so each frame's view replaces the last one
            // instead of piling onto it. The target is the middle of block (6, 65, 4) in x and y,
            // where Host.world sets the glass pane.
            pose.m_85850_().m_252922_().identity().lookAlong(new Vector3f(6.5F, 65.5F, 4F).sub(eye), new Vector3f(0, 1, 0));
            // The frame is cleared, then the head and sky hooks run, then the level's faces with
            // depth, then the rain hooks, then the return hook. This lets the rain and wet pass
            // see the depth the level wrote.
            Host.clearFrame();
            hooks.renderLevelHead(pose, 0F, camera, projection);
            hooks.renderSky(pose, projection, 0F, camera);
            Host.drawLevel(level, pose.m_85850_().m_252922_(), projection, eye.x, eye.y, eye.z);
            hooks.renderSnowAndRain(mc.f_91063_.m_109154_(), 0F, eye.x, eye.y, eye.z);
            hooks.renderLevelReturn();
        }

        System.out.printf("storm: rain %.2f thunder %.2f darkness %.2f wetness %.2f puddles %.2f snow %.2f frost %.2f"
                + " snowing %b sunHeight %.2f time %.1fs%n", StormState.rain, StormState.thunder, StormState.darkness,
                StormState.wetness, StormState.puddles, StormState.snow, StormState.frost, StormState.snowing,
                StormState.sunHeight, StormState.time);
        // The last count is of vanilla particles of that one type left in the level.
        System.out.printf("drips: %d points, %d drops fallen, %d vanilla drip particles%n", Drips.points().size(),
                Drips.dripped(), level.particles.stream().filter(p -> p.type() == ParticleTypes.f_123803_).count());
        System.out.printf("steps: %d splashes%n", Footsteps.stepped());
        System.out.printf("strikes: %d struck, %d lit frames%n", Strikes.struck(), Strikes.litFrames());
        Map<String, Integer> played = new TreeMap<>();
        // Played sounds are counted per location. The TreeMap prints them sorted by name.
        for (SoundInstance sound : mc.m_91106_().played) played.merge(sound.location().toString(), 1, Integer::sum);
        System.out.println("sounds played: " + played);
        System.out.println("looping: " + mc.m_91106_().played.stream().filter(s -> s.looping() && mc.m_91106_().m_120403_(s))
                .map(s -> String.format("%s at %.2f", s.location(), s.m_7769_())).toList());
        System.out.printf("sky: %d frames, storm sky %d draws, flashes %d draws%n", SkyPainter.frames(),
                SkyPainter.draws(SkyPainter.Layer.STORM_SKY), SkyPainter.draws(SkyPainter.Layer.FLASHES));
        System.out.println("rain: " + (RainPainter.replacesRain() ? "the mod's own" : "vanilla"));
        System.out.printf("wet pass: wet ground %d draws (%d quads), windows %d draws (%d quads), haze %d draws%n",
                WetGround.draws(), WetGround.quads(), Windows.draws(), Windows.quads(), Haze.draws());
        // Each check gives a name or null, and the nulls are dropped, so only the layers that were
        // turned off are listed.
        System.out.println("turned off: " + Stream.of(
                SkyPainter.broken(SkyPainter.Layer.STORM_SKY) ? "storm sky" : null,
                SkyPainter.broken(SkyPainter.Layer.FLASHES) ? "flashes" : null,
                WetGround.broken() ? "wet ground" : null, Windows.broken() ? "windows" : null,
                Haze.broken() ? "haze" : null).filter(Objects::nonNull).toList());
        System.out.println("message: " + (mc.f_91074_.lastMessage == null ? "none" : mc.f_91074_.lastMessage.getString()));
        if (mc.f_91080_ != null) {
            StringBuilder line = new StringBuilder("screen: " + mc.f_91080_.getTitle().getString() + ":");
            for (AbstractWidget widget : mc.f_91080_.children()) line.append(" [").append(widget.m_6035_().getString()).append(']');
            System.out.println(line);
        }

        // The main target, rows from the bottom, as a PNG.
        ByteBuffer pixels = Host.readFrame(WIDTH, HEIGHT);
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // glReadPixels gives rows from the bottom, while BufferedImage counts rows from
                // the top. So image row y reads GL row HEIGHT - 1 - y, and pixel (0, 0) starts at
                // byte (179 * 320) * 4 = 229120.
                int i = ((HEIGHT - 1 - y) * WIDTH + x) * 4;
                // Only the R, G and B bytes are packed. The alpha byte is left out, since the
                // image is TYPE_INT_RGB.
                image.setRGB(x, y, (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | pixels.get(i + 2) & 0xFF);
            }
        }
        // A bare file name has no parent, so no directories are made for it.
        if (png.getParentFile() != null) png.getParentFile().mkdirs();
        ImageIO.write(image, "png", png);
        System.out.println("frame: " + png);
    }
}
