package dev.squall.client;

import java.util.function.Supplier;

/**
 * Zeroes the {@code BoltPosition} value while the mod is enabled.
 */
public final class ShaderOverride
{
    /**
     * Stays null if building fails, so the next call tries again.
     */
    private static Object zeroBolt;

    private ShaderOverride()
    {
    }

    /**
     * Whether the override applies: whenever the mod is enabled.
     */
    public static boolean active()
    {
        return SquallClient.config().enabled();
    }

    /**
     * Wraps the vanilla bolt-position supplier with the active-gated zero override.
     */
    public static Supplier<?> boltPosition(Supplier<?> original)
    {
        // active() is read on each get, so toggling the mod takes effect without rewrapping.
        return () -> active() ? zero(original) : original.get();
    }

    /**
     * The zeroed bolt, built once. The value class is taken from vanilla's own
     * value rather than hardcoded.
     */
    private static Object zero(Supplier<?> original)
    {
        if (zeroBolt == null)
        {
            Object value = original.get();

            try
            {
                // Needs a public four-float constructor on vanilla's value class. On failure only
                // that call falls back to vanilla's value.
                zeroBolt = value.getClass()
                                .getConstructor(float.class, float.class, float.class, float.class)
                                .newInstance(0F, 0F, 0F, 0F);
            }
            catch (ReflectiveOperationException | RuntimeException exception)
            {
                // If the zeroed value can't be built, fall back to vanilla's.
                return value;
            }
        }

        return zeroBolt;
    }
}
