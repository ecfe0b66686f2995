// Stand-in for Minecraft's PartDefinition: an unbaked model part.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    public PartDefinition addOrReplaceChild(String name, CubeListBuilder builder, PartPose pose) {
        return new PartDefinition();
    }
}
