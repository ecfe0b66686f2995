package com.cynovio.powerworks.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

/**
 * Spindle and key of the motor's output shaft. Both sit on the origin, the centre of the motor's
 * front face, with the shaft running along local Z and sticking out toward negative Z.
 */
final class MotorShaftModel {
    public final ModelPart spindle;
    public final ModelPart key;

    MotorShaftModel() {
        // A 4 x 4 spindle standing 2.5 units out of the face, starting half a unit inside it so
        // no gap shows at the face.
        spindle = bake(CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2F, -2F, -2.5F, 4, 4, 3));
        // A 1 x 1 key along the top of the spindle, the same length, so the spin is visible.
        key = bake(CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.5F, 2F, -2.5F, 1, 1, 3));
    }

    /** Each part is baked as its own root on a 16 × 16 texture, like the rotor parts. */
    private static ModelPart bake(CubeListBuilder builder) {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("geometry", builder, PartPose.ZERO);
        return LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }
}
