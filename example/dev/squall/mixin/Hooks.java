package dev.squall.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The host's side of the mixins, for the example and the tests: no mixin is applied here, so this
 * calls each handler the way the applied mixin calls it at its injection point. One instance
 * stands for one LevelRenderer (the mixins' own fields live in it). Not part of the mod's jar.
 */
public final class Hooks {

    private final WeatherMixin weather = new WeatherMixin() { };
    private final WetPassMixin wetPass = new WetPassMixin() { };
    private final SkyMixin sky = new SkyMixin() { };
    private final RainSoundMixin rainSound = new RainSoundMixin() { };
    private final BoltSoundMixin boltSound = new BoltSoundMixin() { };

    /** The level the renderer draws, as the shadowed {@code f_109465_} fields see it. */
    public Hooks(ClientLevel level) {
        shadow(WeatherMixin.class, weather, level);
        shadow(SkyMixin.class, sky, level);
    }

    /** renderLevel, at HEAD. */
    public void renderLevelHead(PoseStack pose, float partialTick, Camera camera, Matrix4f projection) {
        call(WetPassMixin.class, wetPass, "squall$camera", pose, partialTick, 0L, false, camera, null,
                null, projection, info());
    }

    /** renderSky: HEAD, before the sun's texture, after the stars' pose is popped. */
    public void renderSky(PoseStack pose, Matrix4f projection, float partialTick, Camera camera) {
        call(SkyMixin.class, sky, "squall$skyBase", pose, projection, partialTick, camera, false, null, info());
        call(SkyMixin.class, sky, "squall$beforeCelestials", pose, projection, partialTick, camera, false, null, info());
        call(SkyMixin.class, sky, "squall$afterCelestials", pose, projection, partialTick, camera, false, null, info());
    }

    /** renderLevel's call of renderSnowAndRain with the handlers around and at its HEAD. */
    public void renderSnowAndRain(LightTexture light, float partialTick, double camX, double camY, double camZ) {
        call(WeatherMixin.class, weather, "squall$weatherStart", info());
        call(WeatherMixin.class, weather, "squall$rain", light, partialTick, camX, camY, camZ, info());
        call(WeatherMixin.class, weather, "squall$weatherEnd", info());
    }

    /** The precipitation vanilla's rain loop goes on with for a column. */
    public Biome.Precipitation vanillaPrecipitation(Biome.Precipitation precipitation) {
        return (Biome.Precipitation) call(WeatherMixin.class, weather, "squall$noVanillaRain", precipitation);
    }

    /** renderLevel, at RETURN. */
    public void renderLevelReturn() {
        call(WetPassMixin.class, wetPass, "squall$afterShaders", info());
    }

    /** The volume and pitch tickRain hands to playLocalSound. */
    public float rainVolume(float volume) {
        return (Float) call(RainSoundMixin.class, rainSound, "squall$rainVolume", volume);
    }

    public float rainPitch(float pitch) {
        return (Float) call(RainSoundMixin.class, rainSound, "squall$rainPitch", pitch);
    }

    /** Whether a bolt's tick goes on to play its own sound. */
    public boolean boltSoundPlays(Level level, double x, double y, double z, SoundEvent sound) {
        return (Boolean) call(BoltSoundMixin.class, boltSound, "squall$boltSound", level, x, y, z, sound,
                SoundSource.WEATHER, 10000F, 1F, false);
    }

    /** ParticleUtils.spawnParticleBelow at HEAD: true when the spawn is cancelled. */
    public static boolean leafDripCancelled(Level level, BlockPos pos, RandomSource random, ParticleOptions particle) {
        CallbackInfo ci = new CallbackInfo("spawnParticleBelow", true);
        call(LeafDripMixin.class, null, "squall$noRainDrip", level, pos, random, particle, ci);
        return ci.isCancelled();
    }

    /** A shader pack's rain or thunder strength (getRainStrength/getThunderStrength at HEAD). */
    public static float packStrength(Class<?> mixin, String handler, float original) {
        CallbackInfoReturnable<Float> cir = new CallbackInfoReturnable<>(handler, true);
        call(mixin, null, handler, cir);
        return cir.isCancelled() ? cir.getReturnValue() : original;
    }

    /** The supplier handed on to uniform4f in addIrisExclusiveUniforms. */
    public static Supplier<?> packBolt(Class<?> mixin, Supplier<?> original) {
        return (Supplier<?>) call(mixin, null, "squall$noPackBolt", original);
    }

    private static CallbackInfo info() {
        return new CallbackInfo("hook", false);
    }

    private static void shadow(Class<?> mixin, Object target, ClientLevel level) {
        try {
            Field field = mixin.getDeclaredField("f_109465_");
            field.setAccessible(true);
            field.set(target, level);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object call(Class<?> mixin, Object target, String name, Object... args) {
        for (Method method : mixin.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException r) throw r;
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no handler " + name + " in " + mixin.getSimpleName());
    }
}
