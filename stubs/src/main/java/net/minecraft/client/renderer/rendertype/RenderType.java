// Stand-in for Minecraft's RenderType: names a draw batch (kind and texture).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public class RenderType {
    private final String name;
    private final Identifier texture;

    public RenderType(String name, Identifier texture) {
        this.name = name;
        this.texture = texture;
    }

    public String name() {
        return name;
    }

    /** The texture drawn with, or null. */
    public Identifier texture() {
        return texture;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RenderType type && name.equals(type.name) && java.util.Objects.equals(texture, type.texture);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + java.util.Objects.hashCode(texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
