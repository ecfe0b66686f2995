/*
 * Draws a three-bladed rotor for each wind turbine block entity, in the block in front of it along
 * its facing. extractRenderState copies the size, the facing and an interpolated rotor angle into
 * a State, and submit then works only from that State. submit picks one of the models built per
 * size in the constructor. shouldRender culls against rotorBounds, a box that covers every blade
 * angle, and its cut-off distance depends on the size.
 */
package com.cynovio.powerworks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.cynovio.powerworks.generation.WindTurbineSize;
import com.cynovio.powerworks.wind.WindTurbineBlockEntity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WindTurbineRenderer implements BlockEntityRenderer<WindTurbineBlockEntity, WindTurbineRenderer.State> {
    private static final RenderType BLADE_MATERIAL = material("white_concrete");
    private static final RenderType TIP_MATERIAL = material("light_gray_concrete");
    private static final RenderType HUB_MATERIAL = material("netherite_block");
    private static final RenderType CAP_MATERIAL = material("white_concrete");
    /**
     * Filled in the constructor with one model for every size, so the lookup in submit finds an
     * entry whatever size the State holds.
     */
    private final Map<WindTurbineSize, WindRotorModel> models = new EnumMap<>(WindTurbineSize.class);

    public WindTurbineRenderer(BlockEntityRendererProvider.Context context) {
        for (WindTurbineSize size : WindTurbineSize.values()) {
            models.put(size, WindRotorModel.create(size));
        }
    }

    /**
     * Each material is an opaque entity render type over a vanilla block texture; white_concrete,
     * for example, resolves to minecraft:textures/block/white_concrete.png.
     */
    private static RenderType material(String name) {
        return RenderTypes.entitySolid(
                Identifier.fromNamespaceAndPath("minecraft", "textures/block/" + name + ".png")
        );
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(
            WindTurbineBlockEntity entity,
            State state,
            float partialTick,
            Vec3 cameraPos,
            ModelFeatureRenderer.CrumblingOverlay crumblingOverlay
    ) {
        BlockEntityRenderState.extractBase(entity, state, crumblingOverlay);
        state.size = entity.size();
        state.facing = entity.facing();
        float angle = entity.rotorAngleDegrees(partialTick);
        // Fall back to zero for non-finite angles.
        state.angleDegrees = Float.isFinite(angle) ? angle : 0.0F;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState cameraState) {
        WindRotorModel model = models.get(state.size);
        // Matched by the pop at the end, so the caller's pose is left unchanged after the rotor is
        // drawn.
        pose.pushPose();
        // The rotor sits one block in front of the gondola.
        pose.translate(0.5 + state.facing.getStepX(), 0.5, 0.5 + state.facing.getStepZ());
        // Yaw turns the model toward the facing direction; NORTH needs none, and UP or DOWN also
        // fall back to zero.
        float baseYaw = switch (state.facing) {
            case NORTH -> 0.0F;
            case EAST -> -90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        };
        pose.rotateAround(Axis.YP.rotationDegrees(baseYaw), 0, 0, 0);
        // The spin is applied after the yaw, so it turns about the rotor's own axis; the hub and
        // cap drawn after the loop inherit it and spin with the blades.
        pose.rotateAround(Axis.ZP.rotationDegrees(state.angleDegrees), 0, 0, 0);
        for (int blade = 0; blade < 3; blade++) {
            // Each blade gets its own push and pop so the 120-degree offsets do not add up;
            // without them the blades would land at 0, 120 and 360 degrees, and two of them would
            // overlap.
            pose.pushPose();
            pose.rotateAround(Axis.ZP.rotationDegrees(blade * 120), 0, 0, 0);
            collector.submitModelPart(model.blade, pose, BLADE_MATERIAL, state.lightCoords, OverlayTexture.NO_OVERLAY, null);
            collector.submitModelPart(model.tipStripe, pose, TIP_MATERIAL, state.lightCoords, OverlayTexture.NO_OVERLAY, null);
            pose.popPose();
        }
        collector.submitModelPart(model.hub, pose, HUB_MATERIAL, state.lightCoords, OverlayTexture.NO_OVERLAY, null);
        collector.submitModelPart(model.cap, pose, CAP_MATERIAL, state.lightCoords, OverlayTexture.NO_OVERLAY, null);
        pose.popPose();
    }

    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int getViewDistance() {
        return 256;
    }

    /** Render distance grows with the rotor size. */
    @Override
    public boolean shouldRender(WindTurbineBlockEntity entity, Vec3 cameraPos) {
        // Distance is taken from the nearest point of the rotor box and compared squared; MEDIUM,
        // for example, passes while that squared distance is at most 192 × 192 = 36864.
        double maxDistance = switch (entity.size()) {
            case SMALL -> 128.0;
            case MEDIUM -> 192.0;
            case LARGE -> 256.0;
        };
        return rotorBounds(entity.getBlockPos(), entity.facing(), entity.size())
                .distanceToSqr(cameraPos) <= maxDistance * maxDistance;
    }

    /** Conservative visible hull, independent of the rotor's current angle. */
    public static AABB rotorBounds(
            BlockPos gondola,
            Direction facing,
            WindTurbineSize size
    ) {
        // Centre of the rotor, the middle of the block in front of the gondola, as in submit.
        // Example: gondola (10, 64, 20) facing EAST gives (11.5, 64.5, 20.5).
        double x = gondola.getX() + 0.5 + facing.getStepX();
        double y = gondola.getY() + 0.5;
        double z = gondola.getZ() + 0.5 + facing.getStepZ();
        // The 0.125 pads the blade radius. Along the facing axis the box is only 0.75 deep, while
        // the other horizontal axis and Y span the full radius: with radius 5.125 the EAST example
        // spans x 10.75 to 12.25, y 59.375 to 69.625 and z 15.375 to 25.625.
        double radius = size.rotorRadiusBlocks() + 0.125;
        double xExtent = facing.getAxis() == Direction.Axis.X ? 0.75 : radius;
        double zExtent = facing.getAxis() == Direction.Axis.Z ? 0.75 : radius;
        return new AABB(x - xExtent, y - radius, z - zExtent, x + xExtent, y + radius, z + zExtent);
    }

    /**
     * Per-frame snapshot read by submit; the SMALL and NORTH defaults keep a State usable for the
     * model lookup and the yaw before its first extraction.
     */
    public static final class State extends BlockEntityRenderState {
        public WindTurbineSize size = WindTurbineSize.SMALL;
        public Direction facing = Direction.NORTH;
        public float angleDegrees;
    }
}
