/*
 * Lays out the twelve block positions of a steam station from a controller's origin and facing,
 * checks them against a world snapshot, and resolves many controllers together. parts yields the
 * rotated footprint, validate reduces the cells found there to one status, and resolve runs
 * validate over a cached snapshot, then marks stations that overlap or repeat an identity.
 */
package com.cynovio.powerworks.generation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class SteamPlantTopology {
    public static final int PART_COUNT = 12;
    /**
     * Above this many controllers, resolve marks each one BUDGET_LIMIT without reading the
     * snapshot.
     */
    public static final int MAX_CONTROLLERS_PER_LEVEL_TICK = 64;

    private SteamPlantTopology() {}

    public enum Facing { NORTH, EAST, SOUTH, WEST }
    public enum Role { CONTROLLER, BOILER, TURBINE, CONDENSER, CASING, OTHER }
    public enum Status { VALID, MISSING_PART, WRONG_FACING, UNLOADED, SHARED_PART, BUDGET_LIMIT, OUT_OF_RANGE }

    public record Pos(int x, int y, int z) {}

    public record Cell(boolean loaded, Role role, Facing facing, UUID identity) {
        /**
         * Only role is required, and only when the cell is loaded; a loaded part with a null
         * facing is later counted by validate as wrongly facing.
         */
        public Cell {
            if (loaded) Objects.requireNonNull(role, "role");
        }
        public static Cell unloaded() { return new Cell(false, Role.OTHER, null, null); }
        public static Cell part(Role role, Facing facing) { return new Cell(true, role, facing, null); }
        public static Cell controller(Facing facing, UUID identity) { return new Cell(true, Role.CONTROLLER, facing, Objects.requireNonNull(identity, "identity")); }
    }

    public record Controller(Pos origin, Facing facing, UUID identity) {
        public Controller { Objects.requireNonNull(origin, "origin"); Objects.requireNonNull(facing, "facing"); Objects.requireNonNull(identity, "identity"); }
    }

    /**
     * cellAt may return null, which validate and resolve both treat as an unloaded cell.
     */
    @FunctionalInterface
    public interface Snapshot { Cell cellAt(Pos position); }
    public record Part(Pos pos, Role role) {}

    public record Assembly(Controller controller, Status status, List<Pos> members) {
        public Assembly { members = List.copyOf(members); }
        public boolean valid() { return status == Status.VALID; }
    }

    public static List<Part> parts(Controller controller) {
        Objects.requireNonNull(controller, "controller");
        List<Part> parts = new ArrayList<>(PART_COUNT);
        try {
        // Offsets span x -2..0, y 0..1 and z -1..0, giving 3×2×2 = 12 parts with the controller at
        // (0,0,0); the boiler, turbine and condenser take one offset each and the other eight are
        // casing.
        for (int x = -2; x <= 0; x++) for (int y = 0; y <= 1; y++) for (int z = -1; z <= 0; z++) {
            Role role = x == 0 && y == 0 && z == 0 ? Role.CONTROLLER
                    : x == -1 && y == 0 && z == -1 ? Role.BOILER
                    : x == 0 && y == 0 && z == -1 ? Role.TURBINE
                    : x == 0 && y == 1 && z == 0 ? Role.CONDENSER : Role.CASING;
            // Offsets are rotated by facing: NORTH keeps (x, z) and EAST maps it to (-z, x), so
            // the boiler at x -1, z -1 lands at dx 1, dz -1 when facing EAST.
            int dx = switch (controller.facing()) {
                case NORTH -> x; case EAST -> -z; case SOUTH -> -x; case WEST -> z;
            }, dz = switch (controller.facing()) {
                case NORTH -> z; case EAST -> x; case SOUTH -> -z; case WEST -> -x;
            };
            Pos origin = controller.origin();
            parts.add(new Part(new Pos(Math.addExact(origin.x(), dx), Math.addExact(origin.y(), y), Math.addExact(origin.z(), dz)), role));
        }
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException("Station footprint exceeds integer coordinates", overflow);
        }
        return List.copyOf(parts);
    }

    public static Assembly validate(Controller controller, Snapshot snapshot) {
        Objects.requireNonNull(controller, "controller");
        Objects.requireNonNull(snapshot, "snapshot");
        List<Part> parts;
        // An overflowing footprint gives OUT_OF_RANGE with no members, so resolve never counts it
        // as overlapping another station.
        try { parts = parts(controller); } catch (IllegalArgumentException overflow) {
            return new Assembly(controller, Status.OUT_OF_RANGE, List.of());
        }
        boolean unloaded = false, missing = false, wrongFacing = false;
        for (Part part : parts) {
            Cell cell = snapshot.cellAt(part.pos());
            if (cell == null || !cell.loaded()) { unloaded = true; continue; }
            // Casings must match their role too, and the origin must hold this controller's own
            // identity, so another station's controller there counts as a missing part.
            if (cell.role() != part.role()
                    || part.role() == Role.CONTROLLER && !controller.identity().equals(cell.identity())) missing = true;
            // Every part, not only the controller, must share the controller's facing.
            if (cell.facing() != controller.facing()) wrongFacing = true;
        }
        // Priority runs UNLOADED, then MISSING_PART, then WRONG_FACING, so a station with both an
        // unloaded cell and a wrong role reports UNLOADED.
        Status status = unloaded ? Status.UNLOADED : missing ? Status.MISSING_PART : wrongFacing ? Status.WRONG_FACING : Status.VALID;
        // Members hold all twelve positions whatever the status, so invalid stations still claim
        // positions in resolve.
        return new Assembly(controller, status, parts.stream().map(Part::pos).toList());
    }

    /** Resolves stations against a snapshot sampled once per position, flagging shared parts and identities. */
    public static List<Assembly> resolve(Collection<Controller> controllers, Snapshot snapshot) {
        Objects.requireNonNull(controllers, "controllers");
        Objects.requireNonNull(snapshot, "snapshot");
        List<Controller> candidates = List.copyOf(controllers);
        if (candidates.size() > MAX_CONTROLLERS_PER_LEVEL_TICK)
            return candidates.stream().map(controller -> new Assembly(controller, Status.BUDGET_LIMIT, List.of())).toList();
        Map<Pos, Cell> sampled = new HashMap<>();
        // Each position is read from the caller's snapshot at most once per call and then cached,
        // with null stored as Cell.unloaded(), so overlapping stations see the same cell.
        Snapshot frozen = pos -> sampled.computeIfAbsent(pos, key -> {
            Cell cell = snapshot.cellAt(key);
            return cell == null ? Cell.unloaded() : cell;
        });
        List<Assembly> assemblies = new ArrayList<>(candidates.size());
        // shared follows candidate order; the owner maps keep the first index to claim an identity
        // or position, and any later claim flags both itself and that first owner.
        boolean[] shared = new boolean[candidates.size()];
        Map<Pos, Integer> memberOwners = new HashMap<>();
        Map<UUID, Integer> identityOwners = new HashMap<>();
        for (int index = 0; index < candidates.size(); index++) {
            Controller controller = candidates.get(index);
            Assembly assembly = validate(controller, frozen);
            assemblies.add(assembly);
            Integer sameIdentity = identityOwners.putIfAbsent(controller.identity(), index);
            if (sameIdentity != null) { shared[index] = true; shared[sameIdentity] = true; }
            for (Pos pos : assembly.members()) {
                Integer previous = memberOwners.putIfAbsent(pos, index);
                if (previous != null) { shared[index] = true; shared[previous] = true; }
            }
        }
        List<Assembly> result = new ArrayList<>(assemblies.size());
        for (int index = 0; index < assemblies.size(); index++) {
            Assembly assembly = assemblies.get(index);
            // SHARED_PART overrides any other status, including VALID, and the members are kept.
            result.add(shared[index] ? new Assembly(assembly.controller(), Status.SHARED_PART, assembly.members()) : assembly);
        }
        return List.copyOf(result);
    }
}
