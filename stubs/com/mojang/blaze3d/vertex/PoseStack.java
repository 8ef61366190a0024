// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.PoseStack: only what Squall and its example call.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/** Holds only the current pose; the host sets it through its live matrix. */
public class PoseStack {
    public static final class Pose {
        private final Matrix4f pose = new Matrix4f();

        /** pose: the live matrix. */
        public Matrix4f m_252922_() {
            return pose;
        }
    }

    private final Pose last = new Pose();

    /** last */
    public Pose m_85850_() {
        return last;
    }
}
