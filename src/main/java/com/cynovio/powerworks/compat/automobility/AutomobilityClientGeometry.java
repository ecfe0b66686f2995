/*
 * Computes per-frame world geometry of an Automobility vehicle for Powerworks cable routing, and
 * init installs snapshot as the provider for VehicleCableGeometry. The snapshot method builds a
 * Transform from the interpolated position, yaw and angular displacement. From the frame profile
 * it places the left and right cable sockets, lowered by suspension bounce and engine shake. It
 * then feeds the corners of the frame box and of each wheel box into ProjectedBounds, which turns
 * them into a yaw-aligned footprint. An unknown frame or wheel model, a vehicle with no wheels, or
 * a non-finite yaw gives null instead of geometry.
 */
package com.cynovio.powerworks.compat.automobility;

import com.cynovio.powerworks.client.VehicleCableGeometry;
import com.cynovio.powerworks.client.VehicleCableRouting;
import com.cynovio.powerworks.client.VehicleFrameProfile;
import com.cynovio.powerworks.vehicle.ReleaseVehicleGeometry;

import io.github.foundationgames.automobility.automobile.WheelBase;
import io.github.foundationgames.automobility.entity.AutomobileEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class AutomobilityClientGeometry {
	private AutomobilityClientGeometry() {
	}

	public static void init() {
		VehicleCableGeometry.install(AutomobilityClientGeometry::snapshot);
	}

	public static VehicleCableGeometry snapshot(Entity entity, float delta) {
		if (!(entity instanceof AutomobileEntity automobile)) return null;
		var wheel = automobile.getWheels();
		var profile = VehicleFrameProfile.forModel(
				automobile.getFrame().model().modelId().toString(), wheel.model().radius()
		);
		if (profile == null) return null;
		var wheelShape = wheelShape(wheel.model().modelId().toString());
		if (wheelShape == null || wheel.isEmpty()) return null;
		double yaw = automobile.getAutomobileYaw(delta);
		if (!Double.isFinite(yaw)) return null;
		var angular = new Quaternionf();
		automobile.getDisplacement().getAngular(delta, angular);
		Vec3 origin = automobile.getPosition(delta).add(
				0, automobile.getDisplacement().getVerticalOffset(delta, automobile), 0
		);
		// The suspension bounce is scaled by 0.6/12.5 = 0.048. The engine shake is a cosine with
		// an amplitude of 1/156, about 0.0064 blocks, and is added only while the engine runs. The
		// sum is subtracted from every local Y, so a positive bounce lowers the sockets and the
		// frame box.
		double suspension = automobile.getSuspensionBounce(delta) * (0.6F / 12.5F);
		double engine = automobile.engineRunning()
				? Math.cos((automobile.getTime() + delta) * 2.7D) / 156D
				: 0D;
		double body = suspension + engine;
		var transform = new Transform(origin, yaw, angular);
		Vec3 left = transform.point(profile.socketX(), profile.socketY() - body, profile.socketZ());
		// The right socket mirrors the left across local X. The outward vector is local +X after
		// rotation, and it is passed again negated for the opposite side.
		Vec3 right = transform.point(-profile.socketX(), profile.socketY() - body, profile.socketZ());
		Vec3 outward = transform.direction(1, 0, 0).normalize();
		var footprint = new ProjectedBounds(origin, yaw);
		addBox(footprint, transform,
				profile.minX(), profile.minY() - body, profile.minZ(),
				profile.maxX(), profile.maxY() - body, profile.maxZ());
		// Counts down so that only the first getWheelCount positions of the wheel base are added;
		// a count of 3 with 4 positions adds the first three.
		int configured = automobile.getWheelCount();
		for (var pos : automobile.getFrame().model().wheelBase().wheels()) {
			if (configured-- <= 0) break;
			double scale = pos.scale();
			// Wheel dimensions are in model pixels, so they are divided by 16 to give blocks; the
			// box spans wheelY plus or minus this width vertically.
			double width = wheelShape.radialPixels() * scale / 16.0D;
			// Only front wheels turn, by the steering value times 27 degrees; rear wheels keep the
			// 180-degree-offset base yaw.
			double steering = pos.end() == WheelBase.WheelEnd.FRONT
					? Math.toRadians(automobile.getSteering(delta) * 27F) : 0D;
			double wheelYaw = Math.toRadians(180F + pos.yaw()) + steering;
			double rotationX = Math.cos(wheelYaw), rotationZ = Math.sin(wheelYaw);
			double wheelX = pos.right() / 16.0D;
			// The hub height above the origin is the model radius scaled by the wheel's scale.
			double wheelY = wheel.model().radius() * scale / 16.0D;
			double wheelZ = pos.forward() / 16.0D;
			var horizontal = wheelShape.horizontal(rotationX, rotationZ, scale);
			addBox(footprint, transform,
					wheelX + horizontal.minX(), wheelY - width, wheelZ + horizontal.minZ(),
					wheelX + horizontal.maxX(), wheelY + width, wheelZ + horizontal.maxZ());
		}
		return new VehicleCableGeometry(
				left, right, outward, outward.scale(-1D), footprint.footprint()
		);
	}

	private static ReleaseVehicleGeometry.Wheel wheelShape(
			String model) {
		// Built-in Automobility wheels; any other model falls back to the shared table.
		return switch (model) {
			case "automobility:wheel/off_road" -> new ReleaseVehicleGeometry.Wheel(9.100001D, 0, 5);
			case "automobility:wheel/standard" -> new ReleaseVehicleGeometry.Wheel(3.354102D, 0, 3);
			case "automobility:wheel/carriage" -> new ReleaseVehicleGeometry.Wheel(5.413468D, 0, 2);
			case "automobility:wheel/steel", "automobility:wheel/tractor" -> new ReleaseVehicleGeometry.Wheel(3.923089D, 0, 3);
			default -> ReleaseVehicleGeometry.wheel(model);
		};
	}

	/**
	 * Adds all eight corners of the local box after transformation, so a tilted vehicle still
	 * widens the footprint correctly.
	 */
	private static void addBox(ProjectedBounds footprint, Transform transform,
			double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) for (int z = 0; z < 2; z++) {
			footprint.add(transform.point(x == 0 ? minX : maxX, y == 0 ? minY : maxY, z == 0 ? minZ : maxZ));
		}
	}

	/**
	 * Maps local vehicle coordinates to world coordinates: a yaw rotation about Y, then the
	 * angular-displacement quaternion, then a translation to the origin.
	 */
	private static final class Transform {
		private final Vec3 origin;
		private final double cos, sin;
		private final Quaternionf angular;

		Transform(Vec3 origin, double yaw, Quaternionf angular) {
			this.origin = origin;
			cos = Math.cos(Math.toRadians(yaw));
			sin = Math.sin(Math.toRadians(yaw));
			// The quaternion is copied so that later changes to the caller's instance do not move
			// this transform.
			this.angular = new Quaternionf(angular);
		}

		Vec3 direction(double x, double y, double z) {
			// With a yaw of 90, local (1, 0, 0) becomes (0, 0, 1) before the quaternion rotation
			// is applied.
			var rotated = new Vector3f(
					(float) (x * cos - z * sin), (float) y, (float) (x * sin + z * cos)
			).rotate(angular);
			return new Vec3(rotated.x, rotated.y, rotated.z);
		}

		Vec3 point(double x, double y, double z) {
			return origin.add(direction(x, y, z));
		}
	}

	/**
	 * Collects points in the vehicle's yaw-aligned horizontal frame and reports their bounding
	 * rectangle. The infinite start values are replaced by the first add, and snapshot always adds
	 * the frame box before reading the footprint.
	 */
	private static final class ProjectedBounds {
		private final Vec3 origin;
		private final double yaw, cos, sin;
		private double minX = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
		private double maxX = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;

		ProjectedBounds(Vec3 origin, double yaw) {
			this.origin = origin;
			this.yaw = yaw;
			cos = Math.cos(Math.toRadians(yaw));
			sin = Math.sin(Math.toRadians(yaw));
		}

		void add(Vec3 point) {
			double x = point.x - origin.x, z = point.z - origin.z;
			// The inverse of Transform's yaw rotation; the quaternion tilt is not undone, so tilt
			// only enlarges the rectangle.
			double localX = x * cos + z * sin, localZ = -x * sin + z * cos;
			minX = Math.min(minX, localX); minZ = Math.min(minZ, localZ);
			maxX = Math.max(maxX, localX); maxZ = Math.max(maxZ, localZ);
		}

		VehicleCableRouting.Footprint footprint() {
			// The center is found in local space and rotated back to world space; for example,
			// local X values from -1 to 3 give a center of 1 and a half-width of 2.
			double centerX = (minX + maxX) * 0.5D, centerZ = (minZ + maxZ) * 0.5D;
			return new VehicleCableRouting.Footprint(origin.add(
					centerX * cos - centerZ * sin, 0, centerX * sin + centerZ * cos
			), yaw, (maxX - minX) * 0.5D, (maxZ - minZ) * 0.5D);
		}
	}
}
