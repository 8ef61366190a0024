// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.DefaultVertexFormat: only what Squall and its example call.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** The game's vertex formats. */
public final class DefaultVertexFormat {
    private static final VertexFormat.Element POSITION = new VertexFormat.Element("Position", 3, 12);
    private static final VertexFormat.Element UV0 = new VertexFormat.Element("UV0", 2, 8);
    /** Four colour bytes. */
    private static final VertexFormat.Element COLOR = new VertexFormat.Element("Color", 4, 4);

    /** POSITION */
    public static final VertexFormat f_85814_ = new VertexFormat(List.of(POSITION));
    /** POSITION_TEX_COLOR */
    public static final VertexFormat f_85819_ = new VertexFormat(List.of(POSITION, UV0, COLOR));
}
