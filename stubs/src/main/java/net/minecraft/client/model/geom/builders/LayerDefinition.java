// Stand-in for Minecraft's LayerDefinition: a mesh with its texture size, bakes to a ModelPart.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    public static LayerDefinition create(MeshDefinition mesh, int textureWidth, int textureHeight) {
        return new LayerDefinition();
    }

    public ModelPart bakeRoot() {
        return new ModelPart();
    }
}
