package dev.squall.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reads block states' quads from Minecraft's baked models for {@link BlockFaces}.
 */
public final class BlockQuads {
	/** The six sides, then the quads without a cull face. */
	private static final Direction[] SIDES = {
			Direction.DOWN, Direction.UP, Direction.NORTH,
			Direction.SOUTH, Direction.WEST, Direction.EAST, null};

	private BlockQuads() {
	}

	/** The color the game tints this block with (tint index 0). */
	public static int tint(BlockState state, BlockPos pos) {
		var mc = Minecraft.m_91087_();
		return mc.m_91298_().m_92577_(state, mc.f_91073_, pos, 0);
	}

	/** The UV rect of a state's baked particle sprite. */
	public static float[] particle(BlockState state) {
		var sprite = Minecraft.m_91087_().m_91289_()
				.m_110907_().m_110882_(state);

		// The order is u0, v0, u1, v1; facesOf reads only the first three.
		return new float[]{sprite.m_118409_(), sprite.m_118411_(), sprite.m_118410_(), sprite.m_118412_()};
	}

	/** The current baked model of a fixed block state. */
	public static Object models() {
		return Minecraft.m_91087_().m_91289_()
				.m_110910_(Blocks.f_50069_.m_49966_());
	}

	/** The baked quads of a state's model, all sides and the unculled ones. */
	public static List<BlockFaces.Quad> of(BlockState state) {
		var model = Minecraft.m_91087_().m_91289_().m_110910_(state);
		var random = RandomSource.m_216327_();
		var quads = new ArrayList<BlockFaces.Quad>();

		// The trailing null in SIDES fetches the quads without a cull face. Reseeding per side,
		// rather than once, gives every side the same random sequence, so all sides come from one
		// variant.
		for (Direction side : SIDES) {
			// Fixed seed, so random model variants are picked the same way every time.
			random.m_188584_(42L);

			for (BakedQuad quad : model.m_213637_(state, side, random)) {
				quads.add(quad(quad.m_111303_(), quad.m_111306_(), quad.m_173410_(), quad.m_111304_()));
			}
		}

		return quads;
	}

	/**
	 * A block-format baked quad compressed to its face quad: four corners and
	 * their UVs.
	 */
	static BlockFaces.Quad quad(int[] vertices, Direction direction, TextureAtlasSprite sprite, boolean tinted) {
		// Ints per vertex, assuming four vertices per quad. The position sits in ints 0-2 and the
		// UV in ints 4-5, stored as float bits.
		int stride = vertices.length / 4;
		float[] positions = new float[12];
		float[] uvs = new float[8];

		for (int v = 0; v < 4; v++) {
			for (int k = 0; k < 3; k++) {
				positions[v * 3 + k] = Float.intBitsToFloat(vertices[v * stride + k]);
			}

			uvs[v * 2] = Float.intBitsToFloat(vertices[v * stride + 4]);
			uvs[v * 2 + 1] = Float.intBitsToFloat(vertices[v * stride + 5]);
		}

		return new BlockFaces.Quad(direction, sprite.m_118409_(), sprite.m_118411_(), sprite.m_118410_(),
				sprite.m_118412_(), tinted, positions, uvs);
	}
}
