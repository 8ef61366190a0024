package dev.squall.client.render;

import dev.squall.client.Compat;

import org.joml.Matrix4f;

/**
 * Keeps the frame's camera position and matrices for the wet pass, which runs
 * at most once per {@link #set}.
 */
public final class FrameView {
	private static final Matrix4f VIEW = new Matrix4f();
	private static final Matrix4f PROJECTION = new Matrix4f();
	private static double x;
	private static double y;
	private static double z;
	private static boolean fresh;

	private FrameView() {
	}

	public static void set(double camX, double camY, double camZ, Matrix4f view, Matrix4f projection) {
		x = camX;
		y = camY;
		z = camZ;
		// Copied into fields, so the caller may reuse its matrices after set returns.
		VIEW.set(view);
		PROJECTION.set(projection);
		fresh = true;
	}

	/** Runs the wet pass when no shader pack is in use. */
	public static void runWetPass() {
		// Only one of the two entry points acts, chosen by shader pack use, and fresh stops a
		// second run for the same set.
		if (!fresh || Compat.shaderPackInUse()) {
			return;
		}

		fresh = false;
		// Passes fresh copies, so the pass cannot change the stored matrices.
		GlWetPass.run(x, y, z, new Matrix4f(VIEW), new Matrix4f(PROJECTION));
	}

	/** Runs the wet pass when a shader pack is in use. */
	public static void runAfterShaders() {
		if (Compat.shaderPackInUse()) {
			runWetPassNow();
		}
	}

	private static void runWetPassNow() {
		if (!fresh) {
			return;
		}

		fresh = false;
		GlWetPass.run(x, y, z, new Matrix4f(VIEW), new Matrix4f(PROJECTION));
	}
}
