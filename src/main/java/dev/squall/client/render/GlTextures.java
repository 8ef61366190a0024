package dev.squall.client.render;

import dev.squall.mixin.LightmapAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;

/**
 * GL texture ids of the main render target, the block atlas and the lightmap.
 */
public final class GlTextures {
	private GlTextures() {
	}

	/**
	 * Ids are read on each call; nothing is cached here.
	 */
	public static int mainColor() {
		return Minecraft.m_91087_().m_91385_().m_83975_();
	}

	public static int mainDepth() {
		return Minecraft.m_91087_().m_91385_().m_83980_();
	}

	/** The block atlas texture. */
	public static int blockAtlas() {
		return Minecraft.m_91087_().m_91097_()
				.m_118506_(TextureAtlas.f_118259_).m_117963_();
	}

	public static int lightmap() {
		// Reached through a mixin accessor on the lightmap, then its texture id.
		return ((LightmapAccessor) Minecraft.m_91087_().f_91063_.m_109154_())
				.squall$texture().m_117963_();
	}
}
