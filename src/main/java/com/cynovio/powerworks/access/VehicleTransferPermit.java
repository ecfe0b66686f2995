/*
 * Checks whether a cable transfer between a station and a vehicle is allowed, then packages the
 * result as a permit. prepare or publicCharge runs the checks and throws SecurityException on
 * refusal. The permit records the registry's revision at the moment it is issued. Before payment,
 * requireCurrent must be called with the endpoints' current bindings, and it rejects the permit if
 * anything has moved since.
 */
package com.cynovio.powerworks.access;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable permit for a vehicle cable transfer, tied to the registry revision
 * and the endpoint bindings it was issued for.
 */
public final class VehicleTransferPermit {
    private final NetworkRegistry registry;
    private final long revision;
    private final NetworkBinding station;
    private final NetworkBinding vehicle;

    private VehicleTransferPermit(NetworkRegistry registry, NetworkBinding station, NetworkBinding vehicle) {
        this.registry = registry;
        // Snapshot of the revision; comparing it later detects any registry change.
        this.revision = registry.revision();
        this.station = station;
        this.vehicle = vehicle;
    }

    public static VehicleTransferPermit prepare(
            NetworkRegistry registry, NetworkBinding station, NetworkBinding vehicle,
            UUID operator, boolean exporting)
    {
        Objects.requireNonNull(registry);
        // The operator identity is validated before any permission lookup.
        NetworkPolicy.validIdentity(operator);
        if (station == null || vehicle == null || station.authorizedNetwork(registry) == null
                || vehicle.authorizedNetwork(registry) == null
                || !registry.permits(station.network(), operator, NetworkPermission.OPERATE)
                || !registry.permits(vehicle.network(), operator, NetworkPermission.OPERATE)
                || !registry.allowsTransfer(exporting ? vehicle.network() : station.network(),
                        exporting ? station.network() : vehicle.network())) {
            throw new SecurityException("Both vehicle cable endpoints must consent");
        }
        return new VehicleTransferPermit(registry, station, vehicle);
    }

    /**
     * Public charging needs both endpoints bound to authorized networks, but only
     * OPERATE permission on the vehicle's network.
     */
    public static VehicleTransferPermit publicCharge(
            NetworkRegistry registry, NetworkBinding station, NetworkBinding vehicle, UUID operator) {
        Objects.requireNonNull(registry);
        NetworkPolicy.validIdentity(operator);
        // Unlike prepare, this does not check the operator's permission on the station network or
        // call allowsTransfer.
        if (station == null || vehicle == null || station.authorizedNetwork(registry) == null
                || vehicle.authorizedNetwork(registry) == null
                || !registry.permits(vehicle.network(), operator, NetworkPermission.OPERATE)) {
            throw new SecurityException("Owned vehicle required");
        }
        return new VehicleTransferPermit(registry, station, vehicle);
    }

    /** Fails if the registry revision or either endpoint binding changed since the permit was issued. */
    public void requireCurrent(NetworkBinding currentStation, NetworkBinding currentVehicle) {
        // Any change in the revision invalidates the permit, even one unrelated to these two
        // networks.
        if (registry.revision() != revision || !station.equals(currentStation)
                || !vehicle.equals(currentVehicle)) {
            throw new SecurityException("Vehicle cable ownership or permissions changed before payment");
        }
    }
}
