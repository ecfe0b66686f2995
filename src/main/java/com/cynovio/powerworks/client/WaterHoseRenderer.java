/*
 * Draws water hoses from a pump block to their far ends. extractRenderState builds one block-local
 * polyline from WaterHoses.curve for each port that has a hose whose end chunk is loaded. submit
 * draws each polyline as a rubber tube using VehicleChargerRenderer.tube, then adds a wider copper
 * nozzle along the last 0.18 of the hose's final direction.
 */
package com.cynovio.powerworks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cynovio.powerworks.water.WaterHoses;
import com.cynovio.powerworks.water.WaterPumpBlockEntity;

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
import net.minecraft.world.phys.Vec3;

public final class WaterHoseRenderer implements BlockEntityRenderer<WaterPumpBlockEntity, WaterHoseRenderer.State> {
	private static final RenderType RUBBER = RenderTypes.entitySolid(Identifier.fromNamespaceAndPath("minecraft",
		"textures/block/black_concrete.png"));
	private static final RenderType COPPER = RenderTypes.entitySolid(Identifier.fromNamespaceAndPath("minecraft",
		"textures/block/copper_block.png"));

	public WaterHoseRenderer(BlockEntityRendererProvider.Context context) {
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(WaterPumpBlockEntity pump, State state, float partialTick, Vec3 camera,
		ModelFeatureRenderer.CrumblingOverlay overlay) {
		BlockEntityRenderState.extractBase(pump, state, overlay);
		// Rebuilt on every extraction, so the state ends up empty when the pump has no level or is
		// removed.
		List<Vec3[]> curves = new ArrayList<>();
		if (pump.getLevel() != null && !pump.isRemoved()) {
			for (WaterHoses.Port port : WaterHoses.Port.values()) {
				WaterHoses.End end = pump.hose(port);
				// Skips ports with no hose, and hoses whose end block's chunk is not loaded.
				if (end == null || !pump.getLevel().hasChunkAt(end.pos())) {
					continue;
				}
				Vec3[] points = WaterHoses.curve(pump.getBlockPos(), pump.facing(), port, end);
				Vec3 origin = Vec3.atLowerCornerOf(pump.getBlockPos());
				for (int i = 0; i < points.length; i++) {
					// Shifted in place to block-local coordinates, matching the block frame that
					// submit draws in.
					points[i] = points[i].subtract(origin);
				}
				curves.add(points);
			}
		}
		// Stored as an unmodifiable list so submit reads a fixed snapshot.
		state.curves = List.copyOf(curves);
	}

	@Override
	public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		int light = state.lightCoords;
		List<Vec3[]> curves = state.curves;
		if (curves.isEmpty()) {
			return;
		}
		collector.submitCustomGeometry(pose, RUBBER, (matrix, vertices) -> {
			for (Vec3[] points : curves) {
				// Hose is a 6-sided tube of radius 0.045.
				VehicleChargerRenderer.tube(matrix, vertices, points, 0.045, 6, light);
			}
		});
		collector.submitCustomGeometry(pose, COPPER, (matrix, vertices) -> {
			for (Vec3[] points : curves) {
				// The nozzle direction comes from the last two points, so each curve needs at
				// least two points.
				Vec3 end = points[points.length - 1];
				Vec3 before = points[points.length - 2];
				Vec3 direction = end.subtract(before).normalize();
				// The nozzle is radius 0.06, wider than the hose, and covers its last 0.18.
				VehicleChargerRenderer.tube(matrix,
					vertices,
					new Vec3[] { end.subtract(direction.scale(0.18)), end },
					0.06,
					6,
					light);
			}
		});
	}

	@Override
	public boolean shouldRenderOffScreen() {
		// Drawn even when the pump is off screen, since a hose can reach beyond the pump block.
		return true;
	}

	@Override
	public int getViewDistance() {
		return 64;
	}

	public static final class State extends BlockEntityRenderState {
		/**
		 * Starts empty, so submit draws nothing until extraction fills it.
		 */
		List<Vec3[]> curves = List.of();
	}
}
