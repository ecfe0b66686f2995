/*
 * Renders each electric motor's shaft as two model parts, a netherite-textured spindle and a
 * copper-textured key, spinning about the shaft axis. extractRenderState copies the motor's facing
 * and interpolated shaft angle into a State each frame. submit reads only that State: it moves to
 * the centre of the facing side, turns by a yaw chosen from the facing, then rolls by the angle.
 */
package com.cynovio.powerworks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.cynovio.powerworks.industry.ElectricMotorBlockEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Submits the rotating shaft model for each motor. */
public final class ElectricMotorRenderer
        implements BlockEntityRenderer<ElectricMotorBlockEntity, ElectricMotorRenderer.State> {
    private static final RenderType STEEL = RenderTypes.entitySolid(
            Identifier.fromNamespaceAndPath("minecraft", "textures/block/netherite_block.png"));
    private static final RenderType COPPER = RenderTypes.entitySolid(
            Identifier.fromNamespaceAndPath("minecraft", "textures/block/copper_block.png"));

    private final MotorShaftModel model;

    /**
     * The context is not used; the shaft model is built once and shared by every motor this
     * renderer draws.
     */
    public ElectricMotorRenderer(BlockEntityRendererProvider.Context context) {
        this.model = new MotorShaftModel();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ElectricMotorBlockEntity motor, State state, float delta,
                                   Vec3 cameraPosition,
                                   ModelFeatureRenderer.CrumblingOverlay crumbling) {
        BlockEntityRenderState.extractBase(motor, state, crumbling);
        state.facing = motor.facing();
        // Fall back to zero when the angle is not finite.
        float animationAngle = motor.getShaftAngle(delta);
        // A non-finite angle would make a non-finite rotation, so the shaft is drawn unrotated
        // instead.
        state.angleRadians = Float.isFinite(animationAngle) ? animationAngle : 0.0F;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        // Push and pop keep these transforms from leaking into whatever is drawn after this motor.
        pose.pushPose();
        // Only X and Z steps are used, so a motor facing EAST (stepX 1) is drawn at (1.0, 0.5,
        // 0.5), the centre of its east face.
        pose.translate(0.5 + state.facing.getStepX() * 0.5, 0.5,
                0.5 + state.facing.getStepZ() * 0.5);
        // NORTH and any other direction, including up and down, keep a yaw of 0.
        float yaw = switch (state.facing) {
            case EAST -> -90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        };
        pose.rotateAround(Axis.YP.rotationDegrees(yaw), 0.0F, 0.0F, 0.0F);
        // The roll comes after the yaw, so the spin is about the Z axis of the already turned
        // frame, along the shaft.
        pose.rotateAround(Axis.ZP.rotation(state.angleRadians), 0.0F, 0.0F, 0.0F);
        collector.submitModelPart(model.spindle, pose, STEEL,
                state.lightCoords, OverlayTexture.NO_OVERLAY, null);
        collector.submitModelPart(model.key, pose, COPPER,
                state.lightCoords, OverlayTexture.NO_OVERLAY, null);
        pose.popPose();
    }

    /**
     * Defaults of NORTH and angle 0 apply until extractRenderState fills in real values.
     */
    public static final class State extends BlockEntityRenderState {
        public Direction facing = Direction.NORTH;
        public float angleRadians;
    }
}
