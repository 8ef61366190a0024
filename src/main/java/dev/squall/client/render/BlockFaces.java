package dev.squall.client.render;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.Direction;

/**
 * Packs a block model's quads into per-face sprite and texture-mapping words,
 * and into a small set of boxes in 1/16 units.
 */
public final class BlockFaces {
	/** The six box faces, in packed code order: up, down, east, west, north, south. */
	public static final Direction[] FACE_SIDES =
			{Direction.UP, Direction.DOWN, Direction.EAST, Direction.WEST, Direction.NORTH, Direction.SOUTH};
	/**
	 * Slot f of a facesOf result is the sprite word for FACE_SIDES[f], and slot FACES + f is its
	 * mapping word, so this order fixes the layout.
	 */
	public static final int FACES = FACE_SIDES.length;
	/** Every face empty: all sprite and mapping words zero. */
	public static final int[] NO_FACES = new int[FACES * 2];

	/** At most {@code BOXES} boxes per block, each packed into one int. */
	public static final int BOXES = 8;
	/**
	 * Shared empty result, so callers must not write into it.
	 */
	public static final int[] NO_BOXES = new int[0];

	/** Identity mapping: texture coordinates equal face coordinates. */
	private static final int IDENTITY = 0xFF404096;

	private BlockFaces() {
	}

	/**
	 * Six sprite words plus six mapping words for one model: per face, the atlas
	 * sprite rect in {@link #spriteOf} form (bit 31 set when the face takes the
	 * tint), and the UV-from-position mapping that sprite is shown through.
	 *
	 * A face without a usable quad shows the particle sprite and gets the
	 * identity mapping.
	 */
	public static int[] facesOf(List<Quad> quads, float[] particle, int atlasW, int atlasH) {
		// Only u0, v0 and u1 of the particle rect are used. With no particle the fallback is 0, an
		// empty face, and it never carries the tint bit.
		int fallback = particle == null ? 0 : spriteOf(particle[0], particle[1], particle[2], atlasW, atlasH);
		int[] faces = new int[NO_FACES.length];

		for (int f = 0; f < FACES; f++) {
			Direction side = FACE_SIDES[f];
			Quad found = null;
			var foundArea = 0.0F;

			// The largest quad facing this side wins.
			for (Quad quad : quads) {
				if (quad.direction() != side) {
					continue;
				}

				var area = area(quad);
				// Areas within 0.0001 of each other keep the earlier quad, so list order decides
				// between equal faces.
				if (found == null || area > foundArea + 0.0001F) {
					found = quad;
					foundArea = area;
				}
			}

			// This is 0 both when no quad faces this side and when its sprite does not pack;
			// either way the face falls back below.
			int packed = found == null ? 0 : spriteOf(found.u0(), found.v0(), found.u1(), atlasW, atlasH);
			// The tint flag is bit 31, above the width bits, so it never alters the packed rect.
			faces[f] = packed == 0 ? fallback : packed | (found != null && found.tinted() ? 0x80000000 : 0);
			faces[FACES + f] = packed == 0 ? IDENTITY : mappingOf(found, side);
		}

		return faces;
	}

	/**
	 * Length of the cross product of the edges from vertex 0 to 1 and from 0 to 3. That is the
	 * parallelogram area, exact for rectangles: a 0.5 by 0.25 face gives 0.125.
	 */
	private static float area(Quad quad) {
		float[] vs = quad.positions();
		var ax = vs[3] - vs[0];
		var ay = vs[4] - vs[1];
		var az = vs[5] - vs[2];
		var bx = vs[9] - vs[0];
		var by = vs[10] - vs[1];
		var bz = vs[11] - vs[2];
		var cx = ay * bz - az * by;
		var cy = az * bx - ax * bz;
		var cz = ax * by - ay * bx;

		return (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
	}

	/**
	 * The affine map from face coordinates to sprite texels, fitted from the
	 * quad's first three vertices. Each texture axis is {@code x * a + y * b + c}
	 * with {@code a} and {@code b} in -1..1 and {@code c} in -64..63; anything
	 * else falls back to {@link #IDENTITY}.
	 */
	private static int mappingOf(Quad quad, Direction side) {
		float u0 = quad.u0();
		float v0 = quad.v0();
		var du = quad.u1() - u0;
		var dv = quad.v1() - v0;

		var face = new float[3][];
		var tex = new float[3][];
		var vs = quad.positions();
		var uvs = quad.uvs();

		for (int k = 0; k < 3; k++) {
			face[k] = onFace(side, vs[k * 3], vs[k * 3 + 1], vs[k * 3 + 2]);
			// Texture coordinates are rescaled so the sprite spans 0..16, the same range as face
			// coordinates.
			tex[k] = new float[]{(uvs[k * 2] - u0) / du * 16.0F, (uvs[k * 2 + 1] - v0) / dv * 16.0F};
		}

		var a1 = face[1][0] - face[0][0];
		var b1 = face[1][1] - face[0][1];
		var a2 = face[2][0] - face[0][0];
		var b2 = face[2][1] - face[0][1];
		// Cramer's rule below solves texture = x * a + y * b from the two edge vectors; det is
		// their cross product.
		var det = a1 * b2 - a2 * b1;

		if (Math.abs(det) < 0.001F) {
			return IDENTITY; // degenerate quad: face collapses to a line
		}

		var m = new int[6];

		for (int k = 0; k < 2; k++) {
			var t1 = tex[1][k] - tex[0][k];
			var t2 = tex[2][k] - tex[0][k];
			var x = (t1 * b2 - t2 * b1) / det;
			var y = (a1 * t2 - a2 * t1) / det;
			var xi = Math.round(x);
			var yi = Math.round(y);

			// Coefficients must be whole (within 0.05) and in -1..1.
			if (Math.abs(x - xi) > 0.05F || Math.abs(y - yi) > 0.05F || Math.abs(xi) > 1 || Math.abs(yi) > 1) {
				return IDENTITY; // a texture that is not a whole-texel affine map
			}

			// The offset is pinned by vertex 0 once the whole coefficients are known.
			var c = Math.round(tex[0][k] - xi * face[0][0] - yi * face[0][1]);

			if (c < -64 || c > 63) {
				return IDENTITY; // offset does not fit in seven bits
			}

			m[k * 3] = xi;
			m[k * 3 + 1] = yi;
			m[k * 3 + 2] = c;
		}

		// The top byte is 0xFF. Bits 16-23 hold v offset + 64, bits 8-15 hold u offset + 64, and
		// the low byte holds the four coefficients + 1 in two bits each. For u = 16 - x, v = y: u
		// offset 80, v offset 64, low byte 0 | 1 << 2 | 1 << 4 | 2 << 6.
		return (0xFF << 24)
				| ((m[5] + 64) << 16)
				| ((m[2] + 64) << 8)
				| ((m[0] + 1) | ((m[1] + 1) << 2) | ((m[3] + 1) << 4) | ((m[4] + 1) << 6));
	}

	private static float[] onFace(Direction side, float x, float y, float z) {
		// Each side keeps its two in-plane axes scaled to 0..16, some reversed. For NORTH, x 0.25
		// and y 1 give (12, 0).
		return switch (side) {
			case DOWN -> new float[]{x * 16.0F, (1.0F - z) * 16.0F};
			case UP -> new float[]{x * 16.0F, z * 16.0F};
			case NORTH -> new float[]{(1.0F - x) * 16.0F, (1.0F - y) * 16.0F};
			case SOUTH -> new float[]{x * 16.0F, (1.0F - y) * 16.0F};
			case WEST -> new float[]{z * 16.0F, (1.0F - y) * 16.0F};
			case EAST -> new float[]{(1.0F - z) * 16.0F, (1.0F - y) * 16.0F};
		};
	}

	/**
	 * Boxes built by pairing each axis-aligned face quad with the nearest
	 * matching face further along its axis. Each box is packed as one nibble
	 * pair (low, high - 1) per axis, x in the lowest byte, with bit 24 set.
	 * Boxes inside another box are dropped. Returns {@link #NO_BOXES} when
	 * there are none, more than {@link #BOXES}, or a full cube.
	 */
	public static int[] boxesOf(List<Quad> quads) {
		var faces = new ArrayList<int[]>();

		for (Quad quad : quads) {
			addFace(faces, quad);
		}
		// Nearest first along each face's axis, so a far face listed before its near partner is
		// still found as that partner and not taken as a box of its own.
		faces.sort(Comparator.comparingInt(f -> f[1 + f[0]]));

		// A set, so identical boxes from different face pairs count once, and insertion order
		// keeps the output stable.
		var boxes = new LinkedHashSet<Integer>();
		var used = new boolean[faces.size()];

		// Each face is consumed at most once, either as the near side of a box or as the far side
		// paired with one.
		for (int a = 0; a < faces.size(); a++) {
			var f = faces.get(a);

			if (used[a]) {
				continue;
			}

			var axis = f[0];
			var opposite = -1;

			for (int b = 0; b < faces.size(); b++) {
				var g = faces.get(b);

				// A partner lies on the same axis, strictly further along it, with the same extent
				// on the other two axes.
				if (b == a || used[b] || g[0] != axis || g[1 + axis] <= f[1 + axis]) {
					continue;
				}

				var same = true;

				for (int k = 0; k < 3; k++) {
					if (k != axis && (g[1 + k] != f[1 + k] || g[4 + k] != f[4 + k])) {
						same = false;
					}
				}

				// The nearest partner wins, so two stacked boxes each pair with their own faces.
				if (same && (opposite < 0 || g[1 + axis] < faces.get(opposite)[1 + axis])) {
					opposite = b;
				}
			}

			var lo = new int[]{f[1], f[2], f[3]};
			var hi = new int[]{f[4], f[5], f[6]};

			if (opposite >= 0) {
				used[opposite] = true;
				hi[axis] = faces.get(opposite)[1 + axis];
			} else if (hi[axis] >= 16) {
				lo[axis] = 15; // face on the far edge: one unit thick, inward
			} else {
				hi[axis] = lo[axis] + 1; // no opposite face: one unit thick
			}

			used[a] = true;

			var thin = false;

			for (int k = 0; k < 3; k++) {
				// Snapping can collapse a tiny quad to zero width on another axis; such boxes are
				// dropped.
				thin |= hi[k] <= lo[k];
			}

			if (!thin) {
				// Per axis, lo goes in the low nibble and hi - 1 in the high one, since hi may be
				// 16. A full block packs as 0x01F0F0F0. Bit 24 keeps a one-unit box at the origin
				// from packing to 0.
				boxes.add(0x01000000
						| (lo[2] | ((hi[2] - 1) << 4)) << 16
						| (lo[1] | ((hi[1] - 1) << 4)) << 8
						| (lo[0] | ((hi[0] - 1) << 4)));
			}
		}

		var kept = new ArrayList<Integer>();

		for (int box : boxes) {
			var inside = false;

			for (int other : boxes) {
				// Boxes in the set are distinct, so two can never drop each other; a box goes only
				// when a different box covers it.
				inside |= other != box && contains(other, box);
			}

			if (!inside) {
				kept.add(box);
			}
		}

		// Empty, too many, or an exact full cube: no boxes.
		if (kept.isEmpty() || kept.size() > BOXES || kept.contains(0x01F0F0F0)) {
			return NO_BOXES;
		}

		var out = new int[kept.size()];

		for (int k = 0; k < out.length; k++) {
			out[k] = kept.get(k);
		}

		return out;
	}

	/** Whether the outer packed box covers the inner one on every axis. */
	private static boolean contains(int outer, int inner) {
		// Each axis byte compares inclusive bounds: inner lo must be at least outer lo, and inner
		// hi - 1 at most outer hi - 1.
		for (int shift = 0; shift < 24; shift += 8) {
			var o = (outer >> shift) & 0xFF;
			var i = (inner >> shift) & 0xFF;

			if ((i & 0xF) < (o & 0xF) || (i >> 4) > (o >> 4)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Adds a quad flat in exactly one axis as {axis, min x, y, z, max x, y, z}
	 * in 1/16 units; other quads are skipped.
	 */
	private static void addFace(List<int[]> faces, Quad quad) {
		var min = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
		var max = new float[]{-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		var vs = quad.positions();

		for (int v = 0; v < 4; v++) {
			for (int k = 0; k < 3; k++) {
				min[k] = Math.min(min[k], vs[v * 3 + k]);
				max[k] = Math.max(max[k], vs[v * 3 + k]);
			}
		}

		var axis = -1;
		var face = new int[7];

		for (int k = 0; k < 3; k++) {
			// Snap to whole 1/16 units, clamped to the block.
			face[1 + k] = Math.max(0, Math.min(16, Math.round(min[k] * 16.0F)));
			face[4 + k] = Math.max(0, Math.min(16, Math.round(max[k] * 16.0F)));

			if (max[k] - min[k] < 0.0001F) {
				if (axis >= 0) {
					return; // flat in two axes is a line, not a face
				}

				axis = k;
			}
		}

		// Quads flat in no axis, such as slanted ones, add no face.
		if (axis < 0) {
			return;
		}

		// The flat axis is the face's normal axis.
		face[0] = axis;
		faces.add(face);
	}

	/**
	 * A sprite rect packed as x in bits 0-11 and y in bits 12-23 (in atlas
	 * units), and its width in groups of four units in bits 24-30; 0 when the
	 * rect does not fit that form.
	 */
	public static int spriteOf(float u0, float v0, float u1, int atlasW, int atlasH) {
		var unit = atlasUnit(atlasW, atlasH);

		// Example: a 1024-wide atlas has unit 1, so u0 0.25 with a 16-wide sprite packs x 256 and
		// width 4. Above 4096, coordinates count in units of 2 or more and must be multiples of
		// that unit.
		var x = Math.round(u0 * atlasW);
		var y = Math.round(v0 * atlasH);
		var span = Math.round((u1 - u0) * atlasW);

		if (x % unit != 0 || y % unit != 0 || span % (unit * 4) != 0) {
			return 0;
		}

		// Twelve bits hold each coordinate and seven the width; a span under four units cannot be
		// stored.
		if (x / unit >= 64 * 64 || y / unit >= 64 * 64 || span < unit * 4 || span / (unit * 4) > 127) {
			return 0;
		}

		var packed = (x / unit) | ((y / unit) << 12);
		return span / (unit * 4) << 24 | packed;
	}

	/** The smallest power of two that keeps atlas coordinates below 4096 units. */
	private static int atlasUnit(int atlasW, int atlasH) {
		var unit = 1;

		// An 8192 atlas gives unit 2.
		while (Math.max(atlasW, atlasH) > 64 * 64 * unit) {
			unit *= 2;
		}

		return unit;
	}

	/** One baked face quad, shed of vertex-format trivia. */
	public record Quad(Direction direction, float u0, float v0, float u1, float v1,
                       boolean tinted, float[] positions, float[] uvs) {
	}
}
