/*
 * Holds at most one permission predicate per automobile entity, which decides which component
 * identifiers may change. claim installs it, release removes it and permitsComponentChange tests
 * it, all against one shared static map on the server thread.
 */
package com.cynovio.powerworks.compat.automobility.garage;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

public final class GarageEngineLeaseGate {
    /**
     * Keyed by object identity, not equals, and unsynchronized; the server-thread checks are what
     * keep access single-threaded.
     */
    private static final Map<AutomobileEntity, Predicate<Identifier>> HELD = new IdentityHashMap<>();

    private GarageEngineLeaseGate() {}

    static void claim(AutomobileEntity car, Predicate<Identifier> permission) {
        requireThread(car);
        // putIfAbsent makes a second claim fail instead of replacing the current holder's
        // predicate.
        if (HELD.putIfAbsent(car, permission) != null)
            throw new IllegalStateException("Engine owner already leased");
    }

    static void release(AutomobileEntity car, Predicate<Identifier> permission) {
        requireThread(car);
        // Two-argument remove only drops the entry while it still maps to an equal predicate, so
        // releasing a stale lease leaves a newer holder in place.
        HELD.remove(car, permission);
    }

    private static void requireThread(AutomobileEntity car) {
        if (car.level() instanceof ServerLevel level && level.getServer().isSameThread())
            return;
        throw new IllegalStateException("Engine owner lease requires server thread");
    }

    public static boolean permitsComponentChange(AutomobileEntity car, Identifier target) {
        // Answers false instead of throwing when called off the server thread, when the target is
        // null, or when no lease is held.
        if (!(car.level() instanceof ServerLevel level) || !level.getServer().isSameThread() || target == null)
            return false;
        Predicate<Identifier> permission = HELD.get(car);
        return permission != null && permission.test(target);
    }
}
