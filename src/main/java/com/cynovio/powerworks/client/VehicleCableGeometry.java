/*
 * Holds the world-space cable sockets, their outward directions and the body footprint for a
 * vehicle. resolve asks the installed provider first and builds a bounding-box estimate when the
 * provider returns null.
 */
package com.cynovio.powerworks.client;

import java.util.function.BiFunction;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-only vehicle-relative cable attachment data. The installed provider may return {@code null}, in which case a
 * fallback attachment derived from the entity's bounding box is used.
 */
public record VehicleCableGeometry(Vec3 rightSocket, Vec3 leftSocket, Vec3 rightOutward, Vec3 leftOutward,
        VehicleCableRouting.Footprint footprint) {
    /**
     * The default provider returns null for every entity, so resolve uses the bounding-box
     * fallback until install replaces it.
     */
    private static BiFunction<Entity, Float, VehicleCableGeometry> provider = (entity, partialTickTime) -> null;

    /**
     * Replaces any previously installed adapter; only the most recent one is consulted.
     */
    public static void install(BiFunction<Entity, Float, VehicleCableGeometry> adapter) {
        provider = adapter;
    }

    public static VehicleCableGeometry resolve(Entity entity, float partialTickTime) {
        VehicleCableGeometry geometry = provider.apply(entity, partialTickTime);
        if (geometry != null) return geometry;
        Vec3 observed = entity.getPosition(partialTickTime);
        double yawDegrees = entity.getViewYRot(partialTickTime);
        double yaw = Math.toRadians(yawDegrees);
        // The right axis is (cos yaw, 0, sin yaw), so yaw 0 gives right = +X and puts the left
        // socket on -X.
        Vec3 right = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        // Half-width is at least 0.5. A 0.6-wide entity gets half 0.5, sockets 0.515 to either
        // side, 0.52 above its position, and a square 0.5 by 0.5 footprint.
        double half = Math.max(.5, entity.getBbWidth() * .5);
        Vec3 origin = observed.add(0.0, .52, 0.0);
        return new VehicleCableGeometry(origin.add(right.scale(half + .015)), origin.subtract(right.scale(half + .015)),
                right, right.scale(-1.0), new VehicleCableRouting.Footprint(observed, yawDegrees, half, half));
    }
}
