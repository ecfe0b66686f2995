// Stand-in for Minecraft's PartDefinition: an unbaked model part tree.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeDefinition> cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder builder, PartPose pose) {
        PartDefinition child = new PartDefinition(builder.getCubes(), pose);
        children.put(name, child);
        return child;
    }

    public ModelPart bake(int textureWidth, int textureHeight) {
        List<ModelPart.Cube> baked = new ArrayList<>();
        for (CubeDefinition cube : cubes) {
            baked.add(new ModelPart.Cube(cube.x(), cube.y(), cube.z(),
                    cube.x() + cube.width(), cube.y() + cube.height(), cube.z() + cube.depth()));
        }
        Map<String, ModelPart> bakedChildren = new LinkedHashMap<>();
        children.forEach((name, child) -> bakedChildren.put(name, child.bake(textureWidth, textureHeight)));
        ModelPart part = new ModelPart(List.copyOf(baked), bakedChildren);
        part.loadPose(pose);
        return part;
    }
}
