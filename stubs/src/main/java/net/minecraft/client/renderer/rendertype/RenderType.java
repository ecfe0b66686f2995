// Stand-in for Minecraft's RenderType: names a draw batch (kind and texture, which may be null).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
