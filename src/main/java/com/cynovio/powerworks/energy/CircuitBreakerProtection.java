/*
 * Holds stateless helpers for a circuit breaker. nextCount tracks how many consecutive ticks the
 * observed throughput exceeded the rating, capped at OVERLOAD_TICKS. state picks the reported
 * condition from four flags in a fixed priority.
 */
package com.cynovio.powerworks.energy;

import java.util.Objects;

public final class CircuitBreakerProtection {
    public static final int OVERLOAD_TICKS = 40;

    private CircuitBreakerProtection() {
    }

    public enum State {
        CLOSED, OPEN, TRIPPED, INVALID_CONFIGURATION, OBSERVATION_UNAVAILABLE
    }

    public record Observation(long tick, boolean valid, long actualThroughput) {
        public Observation {
            if (tick < 0 || actualThroughput < 0) {
                throw new IllegalArgumentException("Protection observations must be nonnegative");
            }
        }
    }

    public static int nextCount(long lastTick, int previousCount,
            Observation observation, long rating) {
        Objects.requireNonNull(observation, "observation");
        // A malformed history or a non-positive rating resets the count to 0 instead of throwing.
        if (lastTick < -1 || previousCount < 0 || previousCount > OVERLOAD_TICKS || rating <= 0) {
            return 0;
        }
        // Any invalid observation, or one at or below the rating, resets the streak.
        if (!observation.valid() || observation.actualThroughput() <= rating) {
            return 0;
        }
        long tick = observation.tick();
        if (tick < lastTick) {
            return 0;
        }
        // A repeated observation for the same tick is not counted twice.
        if (tick == lastTick) {
            return previousCount;
        }
        // For example, with last tick 9 and count 5, tick 10 gives 6 and tick 12 gives 1. A last
        // tick of −1 with tick 0 starts at 1.
        boolean consecutive = tick > 0 && lastTick == tick - 1;
        return consecutive ? Math.min(OVERLOAD_TICKS, previousCount + 1) : 1;
    }

    public static State state(boolean masterOpen, boolean tripped,
            boolean invalidConfiguration, boolean freshObservation) {
        // The priority is an open master first, then invalid configuration, then tripped, then
        // freshness.
        if (masterOpen) {
            return State.OPEN;
        }
        if (invalidConfiguration) {
            return State.INVALID_CONFIGURATION;
        }
        if (tripped) {
            return State.TRIPPED;
        }
        return freshObservation ? State.CLOSED : State.OBSERVATION_UNAVAILABLE;
    }
}
