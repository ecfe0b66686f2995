/*
 * Maps a frame model id and wheel radius to a socket point and a bounding box for a vehicle frame.
 * Seven ids have values written here, and any other id is looked up in ReleaseVehicleGeometry. The
 * result is null when the input is invalid or the lookup finds nothing. Every result goes through
 * profile, which lifts the Y values by wheelRadius / 16 and moves the socket X out by SURFACE_GAP.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.vehicle.ReleaseVehicleGeometry;

public record VehicleFrameProfile(
		String modelId,
		double socketX,
		double socketY,
		double socketZ,
		double minX,
		double minY,
		double minZ,
		double maxX,
		double maxY,
		double maxZ) {
	/**
	 * Added only to the socket X, so the socket sits slightly off the frame's surface.
	 */
	public static final double SURFACE_GAP = 0.015D;

	public static VehicleFrameProfile forModel(String modelId, double wheelRadius) {
		// Returns null for a null id or a wheel radius that is non-finite, zero or negative.
		if (modelId == null || !Double.isFinite(wheelRadius) || wheelRadius <= 0.0D) {
			return null;
		}
		// For example, a wheel radius of 8 raises every Y value by 0.5.
		double raise = wheelRadius / 16.0D;
		return switch (modelId) {
			// After the raise, arguments are ordered socket x, y, z, then min x, y, z, then max x,
			// y, z.
			case "automobility:frame/standard" -> profile(modelId,
					raise,
					0.500000,
					0.312500,
					0.000000,
					-0.500000,
					0.000000,
					-1.191284,
					0.500000,
					0.828123,
					1.377185);
			case "automobility:frame/tractor" -> profile(modelId,
					raise,
					0.250000,
					0.800000,
					1.062500,
					-0.437500,
					-0.062500,
					-0.750000,
					0.437500,
					1.186432,
					1.187500);
			case "automobility:frame/shopping_cart" -> profile(modelId,
					raise,
					0.375000,
					0.875000,
					0.000000,
					-0.375000,
					0.000000,
					-0.917188,
					0.375000,
					1.310597,
					0.749313);
			case "automobility:frame/c_arr" -> profile(modelId,
					raise,
					0.500000,
					0.562500,
					0.000000,
					-0.500000,
					-0.143508,
					-1.482245,
					0.500000,
					0.929997,
					1.442910);
			case "automobility:frame/pineapple" -> profile(modelId,
					raise,
					0.562500,
					0.875000,
					0.000000,
					-0.562500,
					0.000000,
					-0.562500,
					0.562500,
					1.353989,
					0.625000);
			case "automobility:frame/motorcar" -> profile(modelId,
					raise,
					0.375000,
					0.343750,
					0.000000,
					-0.500000,
					-0.062500,
					-1.437500,
					0.500000,
					0.918242,
					1.375000);
			case "automobility:frame/rickshaw" -> profile(modelId,
					raise,
					0.250000,
					0.093750,
					-0.035000,
					-0.468750,
					-0.068187,
					-1.302977,
					0.468750,
					1.267166,
					0.906250);
			default -> releaseProfile(modelId, raise);
		};
	}

	private static VehicleFrameProfile releaseProfile(String id, double raise) {
		ReleaseVehicleGeometry.Frame measured = ReleaseVehicleGeometry.frame(id);
		// Returns null when there is no measured frame for the id.
		return measured == null ? null : profile(id,
				raise,
				measured.socketX(),
				measured.socketY(),
				measured.socketZ(),
				measured.minX(),
				measured.minY(),
				measured.minZ(),
				measured.maxX(),
				measured.maxY(),
				measured.maxZ());
	}

	private static VehicleFrameProfile profile(
			String id,
			double raise,
			double x,
			double y,
			double z,
			double minX,
			double minY,
			double minZ,
			double maxX,
			double maxY,
			double maxZ) {
		// Only the Y values get the raise, and only the socket X gets the gap. The standard frame
		// with radius 8 has its socket at (0.515, 0.8125, 0.0).
		return new VehicleFrameProfile(id,
				x + SURFACE_GAP,
				y + raise,
				z,
				minX,
				minY + raise,
				minZ,
				maxX,
				maxY + raise,
				maxZ);
	}
}
