// Stand-in for Minecraft's RenderTypes: the render types the mod asks for.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderType LINES = new RenderType("lines", null);
    private static final RenderType LINES_TRANSLUCENT = new RenderType("lines_translucent", null);
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads", null);

    private RenderTypes() {
    }

    /**
     * Just a name and texture; the game's render types also carry draw state.
     */
    public static RenderType entitySolid(Identifier texture) {
        return new RenderType("entity_solid", texture);
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType linesTranslucent() {
        return LINES_TRANSLUCENT;
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }
}
