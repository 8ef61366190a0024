// Stand-in for Minecraft 1.20.1's net.minecraft.client.Camera: only what Squall and its example call.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The camera; the host places it. */
public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);

    public Vec3 m_90583_() {
        return position;
    }

    /** Host: moves the camera, as the game does each frame from the viewing entity. */
    public void setPosition(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }
}
