/*
 * Builds rotor geometry for each turbine size from a table of blade segments plus hub and cap
 * sizes, baking four separate parts, with a 1.5-unit tip stripe kept apart from the blade. Each
 * segment row holds radial start, radial end, width, thickness and sideways offset. Every row
 * starts where the previous one ends, so the rows form one continuous blade along y. The hub and
 * cap are stepped boxes centred on the axis, with the cap stacked in front of the hub toward
 * negative z.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.generation.WindTurbineSize;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

/** Blade, tip stripe, hub and cap parts of a wind turbine rotor, built from segment profiles. */
final class WindRotorModel {
    final ModelPart blade;
    final ModelPart tipStripe;
    final ModelPart hub;
    final ModelPart cap;

    private WindRotorModel(
            ModelPart blade, ModelPart tipStripe, ModelPart hub, ModelPart cap) {
        this.blade = blade;
        this.tipStripe = tipStripe;
        this.hub = hub;
        this.cap = cap;
    }

    /**
     * The last four arguments are hubWidth, hubHeight (used as the hub's depth along z), capWidth
     * and capDepth.
     */
    static WindRotorModel create(WindTurbineSize size) {
        return switch (size) {
            case SMALL -> model(new float[][] {
                new float[] {4, 10,  4.0F, 3.0F, 0},
                new float[] {10, 20, 6.0F, 2.5F, 0.5F},
                new float[] {20, 31, 5.0F, 2.0F, 0.5F},
                new float[] {31, 40, 3.5F, 1.5F, 0.75F},
                new float[] {40, 47.5F, 2.0F, 1.0F, 1.0F}
            }, 8, 6, 6, 4);
            case MEDIUM -> model(new float[][] {
                new float[] {5, 15,  5.0F, 4.0F, 0},
                new float[] {15, 29, 10.0F, 3.0F, 0.5F},
                new float[] {29, 44, 8.0F, 2.5F, 1},
                new float[] {44, 59, 6.0F, 2.0F, 1},
                new float[] {59, 71, 4.0F, 1.5F, 1},
                new float[] {71, 79.5F, 2.5F, 1.25F, 1}
            }, 10, 8, 8, 5);
            case LARGE -> model(new float[][] {
                new float[] {6, 20,  6.0F, 5.0F, 0},
                new float[] {20, 37, 12.0F, 4.0F, 1},
                new float[] {37, 55, 10.0F, 3.0F, 1.5F},
                new float[] {55, 73, 8.0F, 2.5F, 1.5F},
                new float[] {73, 91, 6.0F, 2.0F, 1.5F},
                new float[] {91, 104, 4.0F, 1.75F, 1.5F},
                new float[] {104, 111.5F, 3.0F, 1.5F, 1.5F}
            }, 12, 10, 10, 4);
        };
    }

    private static WindRotorModel model(float[][] segments, float hubWidth, float hubHeight,
            float capWidth, float capDepth) {
        CubeListBuilder blade = CubeListBuilder.create();
        CubeListBuilder stripe = CubeListBuilder.create();
        // The stripe covers 1.5 units starting 4 units before the blade tip. For SMALL the tip is
        // 47.5, so its last segment becomes blade 40 to 43.5, stripe 43.5 to 45, and blade 45 to
        // 47.5.
        float tipStart = segments[segments.length - 1][1] - 4F;
        float tipEnd = tipStart + 1.5F;
        for (float[] s : segments) {
            // Each segment is clipped into up to three pieces; a segment that lies entirely below
            // the stripe yields only the first piece, and addSegment drops the empty ranges.
            addSegment(blade, s, s[0], Math.min(s[1], tipStart));
            addSegment(stripe, s, Math.max(s[0], tipStart), Math.min(s[1], tipEnd));
            addSegment(blade, s, Math.max(s[0], tipEnd), s[1]);
        }

        // front places the hub's back face at z 1 + hubHeight/2; for SMALL, 6 gives a front of −2
        // and a hub spanning z −2 to 4.
        float front = 1F - hubHeight / 2F;
        // The main box is one unit shorter at top and bottom, and the two 1-unit rows above and
        // below are one unit narrower on each side, which cuts the corners. For width 8 that is x
        // −4 to 4 and y −3 to 3, plus rows at y −4 and 3 spanning x −3 to 3.
        CubeListBuilder hub = CubeListBuilder.create()
                .texOffs(0, 0).addBox(-hubWidth / 2F, 1 - hubWidth / 2F,
                    front, hubWidth, hubWidth - 2, hubHeight)
                .texOffs(0, 0).addBox(1 - hubWidth / 2F, -hubWidth / 2F,
                    front, hubWidth - 2, 1, hubHeight)
                .texOffs(0, 0).addBox(1 - hubWidth / 2F, hubWidth / 2F - 1,
                    front, hubWidth - 2, 1, hubHeight);
        // Three steps, each 2 narrower and further forward. For SMALL (cap 6, depth 4) they are 6
        // wide at z −3 to −2, 4 wide at z −5 to −3 and 2 wide at z −6 to −5, touching the hub's
        // front face.
        CubeListBuilder cap = CubeListBuilder.create()
                .texOffs(0, 0).addBox(-capWidth / 2F, -capWidth / 2F,
                    front - 1, capWidth, capWidth, 1)
                .texOffs(0, 0).addBox(1 - capWidth / 2F, 1 - capWidth / 2F,
                    front - capDepth + 1, capWidth - 2, capWidth - 2, capDepth - 2)
                .texOffs(0, 0).addBox(2 - capWidth / 2F, 2 - capWidth / 2F,
                    front - capDepth, capWidth - 4, capWidth - 4, 1);
        return new WindRotorModel(bake(blade), bake(stripe), bake(hub), bake(cap));
    }

    private static void addSegment(CubeListBuilder builder, float[] s, float y0, float y1) {
        // Skips the empty or inverted ranges that clipping around the stripe produces.
        if (y1 <= y0) {
            return;
        }
        // The box is centred on s[4] in x and on zero in z, and extends along y from y0 to y1.
        builder.texOffs(0, 0).addBox(s[4] - s[2] / 2F, y0, -s[3] / 2F, s[2], y1 - y0, s[3]);
    }

    private static ModelPart bake(CubeListBuilder builder) {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("geometry", builder, PartPose.ZERO);
        // Wraps the cubes in one child named geometry with a zero pose and a 16 by 16 texture
        // size, and returns the baked root that holds it.
        return LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }
}
