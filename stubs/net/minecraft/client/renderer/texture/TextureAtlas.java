// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureAtlas: only what Squall and its example call.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * A texture atlas: sprites of 16 by 16 pixels stitched in rows in the order they are first asked
 * for. The host makes a GL texture of width by height pixels and sets its id.
 */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation f_118259_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");

    private static final int SPRITE = 16;

    public final int width;
    public final int height;
    private final Map<Object, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The sprite stitched for that texture, stitching it on first use. */
    public TextureAtlasSprite sprite(Object texture) {
        return sprites.computeIfAbsent(texture, t -> {
            int slot = sprites.size();
            int perRow = width / SPRITE;
            int x = slot % perRow * SPRITE;
            int y = slot / perRow * SPRITE;
            if (y + SPRITE > height) {
                throw new IllegalStateException("the atlas is full");
            }
            return new TextureAtlasSprite((float) x / width, (float) y / height,
                (float) (x + SPRITE) / width, (float) (y + SPRITE) / height);
        });
    }
}
