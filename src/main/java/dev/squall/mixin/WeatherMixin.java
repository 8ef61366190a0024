package dev.squall.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.squall.client.render.FrameView;
import dev.squall.client.render.RainPainter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Collects the rain columns around the camera for the mod's own painter, runs the wet pass, and
 * keeps vanilla from drawing the rain it replaces.
 */
@Mixin(LevelRenderer.class)
abstract class WeatherMixin {

    /**
     * Shared target so the start and end hooks bracket the same call.
     */
    @Unique private static final String SNOW_AND_RAIN =
            "Lnet/minecraft/client/renderer/LevelRenderer;renderSnowAndRain(Lnet/minecraft/client/renderer/LightTexture;FDDD)V";

    @Shadow private ClientLevel f_109465_;

    /**
     * Grown on demand and reused across frames; five ints per column: x, z, bottom, top, packed
     * light.
     */
    @Unique private int[] squall$columns = new int[0];
    @Unique private boolean squall$inLevel;
    @Unique private boolean squall$siteFound;

    /** Optional: if the call site is missing, siteFound stays false and every call is handled. */
    @Inject(
            method = "renderLevel",
            at = @At(value = "INVOKE", target = SNOW_AND_RAIN),
            require = 0)
    private void squall$weatherStart(CallbackInfo ci) {
        // Marks that the next renderSnowAndRain comes from renderLevel's own call.
        squall$inLevel = true;
        squall$siteFound = true;
    }

    @Inject(
            method = "renderLevel",
            at =
                    @At(
                            value = "INVOKE",
                            target = SNOW_AND_RAIN,
                            shift = At.Shift.AFTER),
            require = 0)
    private void squall$weatherEnd(CallbackInfo ci) {
        // Cleared right after, so once the site is known, later calls from elsewhere are skipped.
        squall$inLevel = false;
    }

    @Inject(method = "renderSnowAndRain", at = @At("HEAD"))
    private void squall$rain(
            LightTexture light, float partialTick, double camX, double camY, double camZ, CallbackInfo ci) {
        // Once renderLevel's own call site is known, calls made from anywhere else are ignored.
        if (squall$siteFound && !squall$inLevel) return;
        if (f_109465_ != null && RainPainter.replacesRain()) {
            // At 0 or below no columns are queued this frame, though the wet pass still runs.
            float intensity = f_109465_.m_46722_(partialTick);
            if (intensity > 0.0F) squall$collect(intensity, camX, camY, camZ);
        }
        // Runs even when rain is not replaced or not collected.
        FrameView.runWetPass();
    }

    /** Port of vanilla's visibility walk, keeping only columns that receive rain. */
    @Unique
    private void squall$collect(float intensity, double camX, double camY, double camZ) {
        int cx = Mth.m_14107_(camX);
        int cy = Mth.m_14107_(camY);
        int cz = Mth.m_14107_(camZ);
        // Radius follows the fancy-graphics setting.
        int r = Minecraft.m_91405_() ? 10 : 5;
        // Upper bound if every column is kept: r = 10 gives 21 * 21 = 441 columns, 2205 ints; r =
        // 5 gives 121 columns, 605 ints.
        int most = (2 * r + 1) * (2 * r + 1) * 5;
        // Only grows, so dropping to the smaller radius keeps the larger array.
        if (squall$columns.length < most) squall$columns = new int[most];

        int count = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = cz - r; z <= cz + r; z++) {
            for (int x = cx - r; x <= cx + r; x++) {
                pos.m_122178_(x, cy, z);
                Biome biome = f_109465_.m_204166_(pos).m_203334_();
                if (!biome.m_264473_()) continue; // no precipitation at all
                int ground = f_109465_.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                // The span follows the camera's vertical window but never starts below the ground
                // height; cy = 64, r = 10, ground = 70 gives bottom 70, top 74.
                int bottom = Math.max(cy - r, ground);
                int top = Math.max(cy + r, ground);
                // Ground at or above cy + r leaves an empty span, which is skipped.
                if (bottom == top) continue;
                // The precipitation type is read at the column's bottom block.
                pos.m_122178_(x, bottom, z);
                if (biome.m_264600_(pos) != Biome.Precipitation.RAIN) continue; // snowy biomes keep theirs
                // count never exceeds (2r+1)^2, so o + 4 stays below most.
                int o = count * 5;
                squall$columns[o] = x;
                squall$columns[o + 1] = z;
                squall$columns[o + 2] = bottom;
                squall$columns[o + 3] = top;
                // Packed light at the column's lower visible end; the whole column shares it.
                squall$columns[o + 4] = LevelRenderer.m_109541_(
                        f_109465_, pos.m_122178_(x, Math.max(ground, cy), z));
                count++;
            }
        }
        // Only the first count * 5 entries belong to this frame; later slots may hold data from
        // earlier frames.
        RainPainter.queue(squall$columns, count, intensity);
    }

    /** Vanilla skips rain columns while the mod paints its own. */
    @ModifyExpressionValue(
            method = "renderSnowAndRain",
            at =
                    @At(
                            value = "INVOKE",
                            target =
                                    "Lnet/minecraft/world/level/biome/Biome;getPrecipitationAt(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/biome/Biome$Precipitation;"))
    private Biome.Precipitation squall$noVanillaRain(Biome.Precipitation precipitation) {
        // Only RAIN becomes NONE; snow passes through, so vanilla still draws it.
        return precipitation == Biome.Precipitation.RAIN && RainPainter.replacesRain()
                ? Biome.Precipitation.NONE
                : precipitation;
    }
}
