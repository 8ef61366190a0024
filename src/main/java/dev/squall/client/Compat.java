package dev.squall.client;

import java.lang.reflect.Method;

/**
 * What the mod asks of other mods. Each is looked up by reflection, so
 * nothing breaks when they are absent.
 */
public final class Compat
{
    /** Iris's public API; the same class in every Iris version that has one. */
    private static final String IRIS_API = "net.irisshaders.iris.api.v0.IrisApi";

    /** The API instance and its query, looked up once; null when Iris is absent. */
    private static Object iris;
    private static Method packInUse;
    private static boolean looked;

    private Compat()
    {
    }

    /**
     * Whether Iris draws the world through a shader pack. False without Iris,
     * or when asking it fails in any way.
     */
    public static boolean shaderPackInUse()
    {
        // Called twice a frame, so the lookup runs once and a missing Iris is not searched for again.
        if (!looked)
        {
            looked = true;
            try
            {
                Class<?> api = Class.forName(IRIS_API);
                iris = api.getMethod("getInstance").invoke(null);
                packInUse = api.getMethod("isShaderPackInUse");
            }
            catch (ReflectiveOperationException | LinkageError | RuntimeException e)
            {
                iris = null;
                packInUse = null;
            }
        }
        if (iris == null || packInUse == null)
        {
            return false;
        }
        try
        {
            return Boolean.TRUE.equals(packInUse.invoke(iris));
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            return false;
        }
    }

    /**
     * The fog another mod reports at this eye height, as {r, g, b, horizon
     * pull, zenith pull}, or null. No such mod is named, so there is none.
     */
    public static float[] hazeSky(double eyeY)
    {
        return null;
    }
}
