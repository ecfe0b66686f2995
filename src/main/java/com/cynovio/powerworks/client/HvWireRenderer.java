/*
 * Draws sagging HV wire spans between poles. For each pole, extractRenderState walks its wire ends
 * and keeps a span only when the other pole is loaded, has a matching identity and links back. It
 * also requires this pole to have the lower packed position, so each span is built once. Each kept
 * span is sampled from OverheadWire into points relative to this pole. submit then draws every
 * curve as a tube in one custom-geometry batch.
 */
package com.cynovio.powerworks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cynovio.powerworks.distribution.OverheadWire;
import com.cynovio.powerworks.overhead.HvPoleBlockEntity;
import com.cynovio.powerworks.overhead.OverheadWires;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Draws each HV span once, from one pole, in a custom-geometry batch. */
public final class HvWireRenderer implements BlockEntityRenderer<HvPoleBlockEntity, HvWireRenderer.State> {
    private static final RenderType WIRE = RenderTypes.entitySolid(
            Identifier.fromNamespaceAndPath("minecraft", "textures/block/black_concrete.png"));

    /**
     * No resources are taken from the context.
     */
    public HvWireRenderer(BlockEntityRendererProvider.Context context) { }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(HvPoleBlockEntity pole, State state, float delta, Vec3 cameraPosition,
                                   ModelFeatureRenderer.CrumblingOverlay crumbling) {
        BlockEntityRenderState.extractBase(pole, state, crumbling);
        // Built fresh each frame; with no level or a removed pole it stays empty and nothing is
        // drawn.
        List<Vec3[]> curves = new ArrayList<>();
        Level level = pole.getLevel();
        if (level != null && !pole.isRemoved()) {
            for (HvPoleBlockEntity.End end : pole.wires()) {
                // Only the pole with the lower position draws a span, and only if the other end links back.
                if (pole.getBlockPos().asLong() >= end.pos().asLong() || !level.hasChunkAt(end.pos())) continue;
                // The identity checks drop spans whose far pole was replaced by another pole at
                // the same position.
                if (!(level.getBlockEntity(end.pos()) instanceof HvPoleBlockEntity other)
                        || !other.identity().equals(end.identity())
                        || !other.hasLink(pole.getBlockPos(), pole.identity())) continue;
                OverheadWire geometry = new OverheadWire(OverheadWires.point(pole.getBlockPos()),
                        OverheadWires.point(end.pos()));
                // SEGMENTS pieces need SEGMENTS + 1 points, with t running from 0 to 1 inclusive.
                Vec3[] curve = new Vec3[OverheadWire.SEGMENTS + 1];
                for (int i = 0; i < curve.length; i++) {
                    OverheadWire.Position sample = geometry.sampleAt((double) i / OverheadWire.SEGMENTS);
                    // Subtracting this pole's block position puts the points in the pole-relative
                    // space of the pose passed to submit.
                    curve[i] = new Vec3(sample.x() - pole.getBlockPos().getX(),
                            sample.y() - pole.getBlockPos().getY(), sample.z() - pole.getBlockPos().getZ());
                }
                curves.add(curve);
            }
        }
        // An immutable copy keeps the list the submit lambda iterates from changing later.
        state.curves = List.copyOf(curves);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        int light = state.lightCoords;
        List<Vec3[]> curves = state.curves;
        // Skips the batch when there is no span, and every tube uses this pole's light value.
        if (!curves.isEmpty()) collector.submitCustomGeometry(pose, WIRE, (matrix, consumer) -> {
            for (Vec3[] curve : curves) VehicleChargerRenderer.tube(matrix, consumer, curve, 0.025, 4, light);
        });
    }

    /**
     * A span reaches far beyond its pole, so it keeps rendering while the pole itself is off
     * screen, up to 96 blocks away.
     */
    @Override public boolean shouldRenderOffScreen() { return true; }
    @Override public int getViewDistance() { return 96; }

    public static final class State extends BlockEntityRenderState {
        List<Vec3[]> curves = List.of();
    }
}
