/*
 * Draws a charging cable from a vehicle charger block either to the vehicle it is plugged into or
 * to the player holding it. Each frame, extractRenderState picks the endpoint and fills State with
 * block-local start and end points, a sag, a plug direction and a polyline of cable points. It
 * sets active only after every check passes. submit then reads only that State and emits a rubber
 * tube along the polyline, plus steel and copper plug pieces at the end. The static tube helper is
 * also called by WaterHoseRenderer, so its behaviour is shared.
 */
package com.cynovio.powerworks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cynovio.powerworks.vehicle.ChargerGeometryProfile;
import com.cynovio.powerworks.vehicle.VehicleChargerBlockEntity;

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
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class VehicleChargerRenderer
		implements BlockEntityRenderer<VehicleChargerBlockEntity, VehicleChargerRenderer.State> {
	/**
	 * Number of segments in the held-cable polyline, which has SEGMENTS + 1 points, here 17.
	 */
	private static final int SEGMENTS = 16;
	/**
	 * Compared against the squared span, so the cable is not drawn once the ends are more than 10
	 * blocks apart.
	 */
	private static final double MAX_SPAN = 10.0D;
	/**
	 * Distance the vehicle route keeps from the vehicle footprint, passed to both outwardLead and
	 * route.
	 */
	private static final double BODY_CLEARANCE = 0.08D;
	private static final RenderType RUBBER = material("black_concrete");
	private static final RenderType STEEL = material("netherite_block");
	private static final RenderType COPPER = material("copper_block");

	public VehicleChargerRenderer(BlockEntityRendererProvider.Context context) {
	}

	/**
	 * Builds an entity-solid render type from a vanilla block texture, so "copper_block" becomes
	 * minecraft:textures/block/copper_block.png.
	 */
	private static RenderType material(String name) {
		return RenderTypes.entitySolid(Identifier.fromNamespaceAndPath("minecraft", "textures/block/" + name + ".png"));
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(VehicleChargerBlockEntity charger, State state, float partialTick, Vec3 cameraPos,
			ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
		BlockEntityRenderState.extractBase(charger, state, crumblingOverlay);
		// Cleared first so that every early return below leaves the state inactive and submit
		// draws nothing.
		state.active = false;
		if (charger.getLevel() == null || charger.isRemoved()) {
			return;
		}
		// A connected vehicle id takes priority over the cable holder id; a negative id means
		// neither is set.
		boolean attached = charger.connectedVehicleId() >= 0;
		int endpointId = attached ? charger.connectedVehicleId() : charger.cableHolderId();
		if (endpointId < 0) {
			return;
		}
		Entity endpoint = charger.getLevel().getEntity(endpointId);
		// A holder that is not a Player is rejected here because the held branch below casts the
		// endpoint to Player.
		if (endpoint == null || endpoint.isRemoved() || !(attached || endpoint instanceof Player)) {
			return;
		}
		Direction facing = charger.facing();
		// The Facing constant is looked up by the Direction's name, so both enums must use the
		// same constant names or valueOf throws.
		ChargerGeometryProfile.Point origin = charger.geometryProfile()
				.cableOrigin(ChargerGeometryProfile.Facing.valueOf(facing.name()));
		// The profile's cable origin is used as a block-local point; it is converted to world
		// space only where it is compared with entity positions.
		state.start = new Vec3(origin.x(), origin.y(), origin.z());

		Vec3 position = endpoint.getPosition(partialTick);
		Vec3 blockOrigin = Vec3.atLowerCornerOf(charger.getBlockPos());
		VehicleCableRouting.Footprint footprint = null;
		Vec3 attachment;
		if (attached) {
			VehicleCableGeometry geometry = VehicleCableGeometry.resolve(endpoint, partialTick);
			Vec3 outlet = state.start.add(blockOrigin);
			// Uses whichever vehicle socket is nearer the charger outlet; on an exact tie the
			// right socket wins.
			boolean rightSide = outlet.distanceToSqr(geometry.rightSocket()) <= outlet.distanceToSqr(geometry
					.leftSocket());
			attachment = rightSide ? geometry.rightSocket() : geometry.leftSocket();
			// The plug direction points into the socket, which is the opposite of the socket's
			// outward vector.
			state.connectorDirection = (rightSide ? geometry.rightOutward() : geometry.leftOutward()).scale(-1.0D);
			footprint = geometry.footprint();
		} else {
			Player player = (Player) endpoint;
			// Horizontal part of the view direction; looking straight up or down leaves it near
			// zero, so -Z is used instead.
			Vec3 forward = player.getViewVector(partialTick).multiply(1.0D, 0.0D, 1.0D);
			if (forward.lengthSqr() < 1.0E-8D) {
				forward = new Vec3(0.0D, 0.0D, -1.0D);
			} else {
				forward = forward.normalize();
			}
			// (-z, 0, x) is horizontal and perpendicular to forward; its sign follows the main
			// arm, and the hand point is offset by 0.28 sideways and 0.18 forward.
			Vec3 handSide = new Vec3(-forward.z, 0.0D, forward.x).scale(player.getMainArm() == HumanoidArm.RIGHT
					? 0.28D
					: -0.28D);
			// Hand height is 0.65 of the player's box height clamped to [0.65, 1.25], so a
			// 1.8-tall player gives 1.17.
			attachment = position.add(handSide).add(forward.scale(0.18D)).add(0.0D, Math.clamp(player.getBbHeight()
					* 0.65D, 0.65D, 1.25D), 0.0D);
		}
		state.end = attachment.subtract(charger.getBlockPos().getX(), charger.getBlockPos().getY(), charger.getBlockPos()
				.getZ());
		double spanSquared = state.start.distanceToSqr(state.end);
		// Rejects a NaN or infinite span, one longer than 10 blocks (squared over 100), and one
		// shorter than 0.1 block (squared under 0.01).
		if (!Double.isFinite(spanSquared) || spanSquared > MAX_SPAN * MAX_SPAN || spanSquared < 0.01D) {
			return;
		}
		double horizontal = Math.hypot(state.end.x - state.start.x, state.end.z - state.start.z);
		// Sag is 0.10 plus 0.10 per block of horizontal run, capped at 0.55; a 3-block run gives
		// 0.40, and any run of 4.5 blocks or more gives 0.55.
		state.sag = Math.min(0.55D, 0.10D + horizontal * 0.10D);
		if (!attached) {
			// The held plug follows the last stretch of the sagging curve, from its point at t =
			// 0.94 to the end.
			state.connectorDirection = state.end.subtract(point(state.start, state.end, state.sag, 0.94D)).normalize();
		}
		// The cable stops 0.24 short of the tip, and the plug body fills that gap; submit must
		// derive gripStart with the same 0.24.
		Vec3 gripStart = state.end.subtract(state.connectorDirection.scale(0.24D));
		if (attached) {
			Vec3 worldGrip = gripStart.add(blockOrigin);
			// A null lead or an empty route aborts drawing, leaving active false.
			Vec3 lead = VehicleCableRouting.outwardLead(worldGrip, state.connectorDirection.scale(-1.0D), footprint,
					BODY_CLEARANCE);
			if (lead == null) {
				return;
			}
			List<Vec3> route = VehicleCableRouting.route(state.start.add(blockOrigin), lead, footprint, BODY_CLEARANCE,
					state.sag);
			if (route.isEmpty()) {
				return;
			}
			List<Vec3> cable = new ArrayList<>(route);
			double leadLength = lead.distanceTo(worldGrip);
			if (leadLength > 1.0E-8D) {
				// The straight lead-to-grip piece is sampled at most 0.25 apart; a 0.6-long lead
				// gives 3 steps of 0.2, ending exactly on worldGrip.
				int steps = (int) Math.ceil(leadLength / 0.25D);
				for (int i = 1; i <= steps; i++) {
					cable.add(lead.lerp(worldGrip, (double) i / steps));
				}
			}
			// Converted back to block-local, because submit draws in the block's frame.
			state.cable = cable.stream().map(p -> p.subtract(blockOrigin)).toArray(Vec3[]::new);
		} else {
			state.cable = new Vec3[SEGMENTS + 1];
			for (int i = 0; i <= SEGMENTS; i++) {
				// The held cable runs from the outlet to the grip start, not to the plug tip.
				state.cable[i] = point(state.start, gripStart, state.sag, (double) i / SEGMENTS);
			}
		}
		state.active = true;
	}

	@Override
	public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState cameraState) {
		if (!state.active) {
			return;
		}
		Vec3 end = state.end;
		int light = state.lightCoords;
		Vec3 direction = state.connectorDirection;
		Vec3 gripStart = end.subtract(direction.scale(0.24D));
		Vec3[] cable = state.cable;
		// Cable is a 4-sided tube of radius 0.028.
		collector.submitCustomGeometry(pose, RUBBER, (matrix, vertices) -> tube(matrix, vertices, cable, 0.028D, 4,
				light));
		// Steel grip is radius 0.065 from 0.24 to 0.095 behind the tip, and the pin is radius
		// 0.037 over the last 0.055. An annulus from the cable radius closes the grip's back, and
		// a solid disc caps the tip.
		collector.submitCustomGeometry(pose, STEEL, (matrix, vertices) -> {
			tube(matrix, vertices, new Vec3[] {
					gripStart,
					end.subtract(direction.scale(0.095D))
			}, 0.065D, 6,
					light);
			tube(matrix, vertices, new Vec3[] {
					end.subtract(direction.scale(0.055D)),
					end
			}, 0.037D, 6,
					light);
			endFace(matrix, vertices, gripStart, direction.scale(-1.0D), 0.028D, 0.065D, 6, light);
			endFace(matrix, vertices, end, direction, 0, 0.037D, 6, light);
		});
		// Copper band of radius 0.068 fills the gap between grip and pin, with annular faces
		// closing both of its ends.
		collector.submitCustomGeometry(pose, COPPER, (matrix, vertices) -> {
			Vec3 back = end.subtract(direction.scale(0.095D));
			Vec3 front = end.subtract(direction.scale(0.055D));
			tube(matrix, vertices, new Vec3[] {
					back,
					front
			}, 0.068D, 6, light);
			endFace(matrix, vertices, back, direction.scale(-1.0D), 0.065D, 0.068D, 6, light);
			endFace(matrix, vertices, front, direction, 0.037D, 0.068D, 6, light);
		});
	}

	@Override
	public boolean shouldRenderOffScreen() {
		// Drawn even when the block is off screen, because the cable can reach up to 10 blocks
		// away from it.
		return true;
	}

	@Override
	public int getViewDistance() {
		return 64;
	}

	// Straight line between the ends, lowered by a parabola that peaks at the middle.
	private static Vec3 point(Vec3 start, Vec3 end, double sag, double t) {
		// At t = 0.5 the drop equals sag exactly; at t = 0.94 it is 4 × 0.94 × 0.06 ≈ 0.226 of the
		// sag.
		return start.lerp(end, t).add(0.0D, -4.0D * sag * t * (1.0D - t), 0.0D);
	}

	/**
	 * Emits sides quads per segment between consecutive centers, so fewer than two centers draws
	 * nothing. V is the running arc length, so the texture does not stretch.
	 */
	static void tube(PoseStack.Pose pose, VertexConsumer vertices, Vec3[] centers, double radius, int sides, int light) {
		Vec3[] normals = new Vec3[centers.length];
		Vec3[] binormals = new Vec3[centers.length];
		float[] distances = new float[centers.length];
		for (int ring = 1; ring < centers.length; ring++) {
			distances[ring] = distances[ring - 1] + (float) centers[ring].distanceTo(centers[ring - 1]);
		}
		// Rings closer than the tube diameter share one frame so the mesh does not twist on tight bends.
		for (int first = 0; first < centers.length;) {
			int last = first;
			// A group grows while each next center is closer than the diameter, and all its rings
			// then share one normal and binormal.
			while (last + 1 < centers.length && centers[last].distanceTo(centers[last + 1]) < 2.0D * radius)
				last++;

			// The tangent spans from the center before the group to the one after it, clamped at
			// the array ends.
			Vec3 tangent = centers[Math.min(last + 1, centers.length - 1)]
					.subtract(centers[Math.max(0, first - 1)]);
			// Coincident points give no direction, so +Y is used.
			if (tangent.lengthSqr() < 1.0E-10D) {
				tangent = new Vec3(0.0D, 1.0D, 0.0D);
			} else {
				tangent = tangent.normalize();
			}
			// The first group starts from world up, or from X when the tangent is nearly vertical.
			// Later groups project the previous normal onto the new cross-section, which keeps the
			// rings from twisting along the cable.
			Vec3 reference = first == 0
					? Math.abs(tangent.y) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D)
					: normals[first - 1];
			Vec3 normal = reference.subtract(tangent.scale(reference.dot(tangent)));
			// If the previous normal is parallel to the new tangent, the projection vanishes and
			// the axis-based reference is used instead.
			if (normal.lengthSqr() < 1.0E-10D) {
				reference = Math.abs(tangent.y) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
				normal = reference.subtract(tangent.scale(reference.dot(tangent)));
			}
			normal = normal.normalize();
			Vec3 binormal = tangent.cross(normal).normalize();
			for (int ring = first; ring <= last; ring++) {
				normals[ring] = normal;
				binormals[ring] = binormal;
			}
			first = last + 1;
		}
		for (int ring = 0; ring < centers.length - 1; ring++) {
			for (int side = 0; side < sides; side++) {
				// U runs from side/sides to (side+1)/sides around the ring; the vertex order is
				// a0, b0, b1, a1.
				double a = Math.PI * 2.0D * side / sides;
				double b = Math.PI * 2.0D * (side + 1) / sides;
				Vec3 a0 = radial(normals[ring], binormals[ring], a);
				Vec3 b0 = radial(normals[ring], binormals[ring], b);
				Vec3 a1 = radial(normals[ring + 1], binormals[ring + 1], a);
				Vec3 b1 = radial(normals[ring + 1], binormals[ring + 1], b);
				vertex(pose, vertices, centers[ring].add(a0.scale(radius)), a0, (float) side / sides, distances[ring],
						light);
				vertex(pose, vertices, centers[ring].add(b0.scale(radius)), b0, (float) (side + 1) / sides, distances[ring],
						light);
				vertex(pose, vertices, centers[ring + 1].add(b1.scale(radius)), b1, (float) (side + 1) / sides,
						distances[ring + 1], light);
				vertex(pose, vertices, centers[ring + 1].add(a1.scale(radius)), a1, (float) side / sides,
						distances[ring + 1], light);
			}
		}
	}

	private static Vec3 radial(Vec3 normal, Vec3 binormal, double angle) {
		// Unit vector in the cross-section plane at the given angle from the normal.
		return normal.scale(Math.cos(angle)).add(binormal.scale(Math.sin(angle)));
	}

	private static void endFace(PoseStack.Pose pose, VertexConsumer vertices, Vec3 center, Vec3 outward,
			double innerRadius, double outerRadius, int sides, int light) {
		// Builds a frame perpendicular to outward the same way tube does, with Y as reference
		// unless outward is nearly vertical.
		Vec3 reference = Math.abs(outward.y) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
		Vec3 normal = reference.subtract(outward.scale(reference.dot(outward))).normalize();
		Vec3 binormal = outward.cross(normal).normalize();
		if (innerRadius == 0.0D) {
			// Solid disc: quads fanned out from the first rim point.
			Vec3 first = radial(normal, binormal, 0.0D).scale(outerRadius);
			// With 6 sides this loop runs for side = 1 and side = 3, giving quads (0,1,2,3) and
			// (0,3,4,5) that together cover the hexagon.
			for (int side = 1; side < sides - 2; side += 2) {
				Vec3 a = radial(normal, binormal, Math.PI * 2.0D * side / sides).scale(outerRadius);
				Vec3 b = radial(normal, binormal, Math.PI * 2.0D * (side + 1) / sides).scale(outerRadius);
				Vec3 c = radial(normal, binormal, Math.PI * 2.0D * (side + 2) / sides).scale(outerRadius);
				vertex(pose, vertices, center.add(first), outward, 0.0F, 0.0F, light);
				vertex(pose, vertices, center.add(a), outward, 1.0F, 0.0F, light);
				vertex(pose, vertices, center.add(b), outward, 1.0F, 1.0F, light);
				vertex(pose, vertices, center.add(c), outward, 0.0F, 1.0F, light);
			}
			return;
		}
		// Annulus: each quad runs from two outer rim points back through the matching inner ones.
		for (int side = 0; side < sides; side++) {
			Vec3 a = radial(normal, binormal, Math.PI * 2.0D * side / sides);
			Vec3 b = radial(normal, binormal, Math.PI * 2.0D * (side + 1) / sides);
			vertex(pose, vertices, center.add(a.scale(outerRadius)), outward, 0.0F, 0.0F, light);
			vertex(pose, vertices, center.add(b.scale(outerRadius)), outward, 1.0F, 0.0F, light);
			vertex(pose, vertices, center.add(b.scale(innerRadius)), outward, 1.0F, 1.0F, light);
			vertex(pose, vertices, center.add(a.scale(innerRadius)), outward, 0.0F, 1.0F, light);
		}
	}

	private static void vertex(PoseStack.Pose pose, VertexConsumer vertices, Vec3 point, Vec3 normal, float u,
			float v, int light) {
		// White colour, no overlay, and a normal transformed by the same pose as the position.
		vertices.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
				.setColor(-1)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(light)
				.setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
	}

	/**
	 * Filled by extractRenderState and read only by submit; every point is block-local.
	 */
	public static final class State extends BlockEntityRenderState {
		boolean active;
		Vec3 start = Vec3.ZERO;
		Vec3 end = Vec3.ZERO;
		Vec3 connectorDirection = new Vec3(0.0D, 0.0D, 1.0D);
		Vec3[] cable = new Vec3[0];
		double sag;
	}
}
