package dev.squall.client.render;

import dev.squall.client.StormState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * A change counter for nearby block edits: it is bumped when the block under
 * the crosshair or the block in front of its hit face changes, and when the
 * motion-blocking heightmap around the player changes (at most once every
 * {@code TOPS_SECONDS}).
 */
public final class Edits {
	/** Half extent of the watched square around the player's column. */
	private static final int REACH = 10;

	private static final int SIZE = REACH * 2 + 1;

	/** Minimum time between checks. */
	private static final double EVERY_SECONDS = 0.05;

	/** Heightmap per watched column, from the last check. */
	private static final int[] tops = new int[SIZE * SIZE];

	/**
	 * MIN_VALUE marks that no snapshot exists yet, so the first heightmap pass records without
	 * reporting a change.
	 */
	private static int anchorX = Integer.MIN_VALUE;
	private static int anchorZ;
	private static ClientLevel level;
	/**
	 * Far in the past, so the very first call runs a check.
	 */
	private static double checkedAt = -1e9;
	private static int generation;
	/** Heightmap changes accumulate and are bumped at most this often. */
	private static final double TOPS_SECONDS = 1.0;

	private static boolean topsPending;
	/**
	 * Far in the past, so the first heightmap change bumps without waiting.
	 */
	private static double bumpedAt = -1e9;

	/** The crosshair block and the block in front of its hit face, reset on level change. */
	private static BlockPos target;
	private static BlockState targetState;
	private static BlockPos front;
	private static BlockState frontState;

	private Edits() {
	}

	/**
	 * The current edit counter, re-checking the watched blocks first when the
	 * last check is older than {@code EVERY_SECONDS}.
	 */
	public static int generation() {
		var mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null) {
			return generation;
		}

		// Throttled; a clock running backwards forces a check.
		if (StormState.time - checkedAt < EVERY_SECONDS && StormState.time >= checkedAt) {
			return generation;
		}

		checkedAt = StormState.time;

		// A new level drops the snapshot and the target, so states are never compared across
		// levels.
		if (mc.f_91073_ != level) {
			level = mc.f_91073_;
			anchorX = Integer.MIN_VALUE;
			target = null;
		}

		var edited = watchTarget(mc);
		topsPending |= watchTops(mc);

		// A target change bumps at once, while pending heightmap changes wait until TOPS_SECONDS
		// after the last bump. Any bump clears the pending flag.
		if (edited || (topsPending && (StormState.time - bumpedAt >= TOPS_SECONDS || StormState.time < bumpedAt))) {
			generation++;
			topsPending = false;
			bumpedAt = StormState.time;
		}

		return generation;
	}

	private static boolean watchTarget(Minecraft mc) {
		// States are compared by reference on the old target before it is replaced, so an edit is
		// caught even if the crosshair has since moved.
		var changed = target != null
				&& (mc.f_91073_.m_8055_(target) != targetState
				|| mc.f_91073_.m_8055_(front) != frontState);

		if (!(mc.f_91077_ instanceof BlockHitResult hit) || hit.m_6662_() != HitResult.Type.BLOCK) {
			target = null;
		} else {
			target = hit.m_82425_().m_7949_();
			front = target.m_121945_(hit.m_82434_());
			targetState = mc.f_91073_.m_8055_(target);
			frontState = mc.f_91073_.m_8055_(front);
		}

		return changed;
	}

	private static boolean watchTops(Minecraft mc) {
		var at = mc.f_91074_.m_20183_();
		var same = at.m_123341_() == anchorX && at.m_123343_() == anchorZ;
		var changed = false;

		// Reads all 21 by 21 columns on every check.
		for (int dz = 0; dz < SIZE; dz++) {
			for (int dx = 0; dx < SIZE; dx++) {
				int top = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING,
						at.m_123341_() + dx - REACH, at.m_123343_() + dz - REACH);

				// Counts only when the player stayed in the same column, because the snapshot is
				// indexed relative to the anchor; after a move it is simply refilled.
				if (same && tops[dx + dz * SIZE] != top) {
					changed = true;
				}

				tops[dx + dz * SIZE] = top;
			}
		}

		anchorX = at.m_123341_();
		anchorZ = at.m_123343_();

		return changed;
	}
}
