package com.cynovio.powerworks.vehicle;

import java.util.Objects;

/**
 * Retains kinetic-energy credit funded by paid drive energy and recovers part
 * of it when the vehicle slows down.  Credit is kept in micro-E.
 *
 * Brake mode admits at most 8 E per tick.  Coast mode admits at most 2 E and
 * halves the lost credit (rounding down).  Fractions below 1 E remain pending
 * for later ticks; the result is also limited by the battery headroom.
 */
public final class RegenerativeBraking {

    public static final long MICRO_E = 1_000_000;

    /** One paid E funds 0.25 E of credit. */
    public static final long CREDIT_MICROS_PER_PAID_E = 250_000;

    /**
     * At 250_000 micro-E per paid E, 1024 paid E fill the 256 E cap.
     */
    public static final long MAX_CREDIT_E = 256;
    public static final long MAX_CREDIT_MICROS = MAX_CREDIT_E * MICRO_E;

    public static final long COAST_LIMIT_PER_TICK = 2;
    public static final long BRAKE_LIMIT_PER_TICK = 8;

    public enum Mode {
        COAST,
        BRAKE
    }

    /** Retained credit and the pending fraction below one E, both in micro-E. */
    public record State(long creditMicros, long pendingMicros) {
        public State {
            // Credit plus pending must also fit the cap, so a pending fraction never lets the
            // total exceed MAX_CREDIT_MICROS.
            if (creditMicros < 0 || creditMicros > MAX_CREDIT_MICROS
                || pendingMicros < 0 || pendingMicros >= MICRO_E
                || creditMicros + pendingMicros > MAX_CREDIT_MICROS) {
                throw new IllegalArgumentException(
                    "Recovery credit and fraction must fit their bounds"
                );
            }
        }
    }

    public static final State EMPTY = new State(0, 0);

    /** State after the tick, and the whole E recovered within headroom. */
    public record Result(State after, long recovered) {
        public Result {
            Objects.requireNonNull(after, "after");
            if (recovered < 0
                || recovered > BRAKE_LIMIT_PER_TICK) {
                throw new IllegalArgumentException(
                    "Recovered energy must fit the per-tick limit"
                );
            }
        }
    }

    private RegenerativeBraking() {}

    /**
     * Convert energy actually paid into credit, capped so that credit plus
     * pending fraction stays within MAX_CREDIT_MICROS.
     */
    public static State fund(State state, long actuallyPaid) {
        Objects.requireNonNull(state, "state");
        if (actuallyPaid < 0) {
            throw new IllegalArgumentException("Paid energy must be nonnegative");
        }

        long room = MAX_CREDIT_MICROS
            - state.creditMicros()
            - state.pendingMicros();
        // Dividing room, rather than multiplying actuallyPaid, avoids overflow for huge payments.
        // Above the cutoff the exact remaining room is taken. Example: with room 600_000, paying 2
        // adds 500_000 and paying 3 adds 600_000.
        long added = actuallyPaid > room / CREDIT_MICROS_PER_PAID_E
            ? room
            : actuallyPaid * CREDIT_MICROS_PER_PAID_E;
        // Returns the same instance when the credit is already full or nothing was paid.
        if (added == 0) return state;
        return new State(state.creditMicros() + added, state.pendingMicros());
    }

    /**
     * Scale credit down by the squared speed ratio when speed is lost without
     * recovery.  Credit is floored.  Invalid or non-positive speeds, or a
     * speed increase, clear the state.
     */
    public static State dissipate(State state, double beforeSpeed, double afterSpeed) {
        Objects.requireNonNull(state, "state");
        if (!Double.isFinite(beforeSpeed) || !Double.isFinite(afterSpeed)
            || beforeSpeed <= 0.0 || afterSpeed <= 0.0 || afterSpeed > beforeSpeed) {
            return EMPTY;
        }
        // An unchanged speed keeps the state. A full stop, unlike in recover, clears it.
        if (afterSpeed == beforeSpeed) return state;

        double speedRatio = afterSpeed / beforeSpeed;
        // Kinetic credit scales with speed squared. Example: halving speed turns 4_000_000 micro-E
        // into 1_000_000.
        long remainingCredit = (long) Math.floor(
            state.creditMicros() * speedRatio * speedRatio
        );
        if (remainingCredit == state.creditMicros()) return state;
        return new State(remainingCredit, state.pendingMicros());
    }

    /**
     * Recover from the retained credit plus any pending fraction, using the
     * full per-tick limit of the mode.
     */
    public static Result recover(
        State state,
        double beforeSpeed,
        double afterSpeed,
        Mode mode,
        long batteryHeadroom
    ) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(mode, "mode");
        return recover(
            state,
            beforeSpeed,
            afterSpeed,
            mode,
            batteryHeadroom,
            mode == Mode.COAST ? COAST_LIMIT_PER_TICK : BRAKE_LIMIT_PER_TICK
        );
    }

    /**
     * Recover within the remaining budget of this tick, which must not exceed
     * the mode's per-tick limit.  No headroom, invalid speeds, or no slowdown
     * clear the state and recover nothing.
     */
    public static Result recover(
        State state,
        double beforeSpeed,
        double afterSpeed,
        Mode mode,
        long batteryHeadroom,
        long remainingTickBudget
    ) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(mode, "mode");
        if (batteryHeadroom < 0) {
            throw new IllegalArgumentException(
                "Battery headroom must be nonnegative"
            );
        }

        long rate = mode == Mode.COAST
            ? COAST_LIMIT_PER_TICK
            : BRAKE_LIMIT_PER_TICK;
        // A budget of zero is allowed and recovers only nothing, while the credit is still reduced
        // by the slowdown.
        if (remainingTickBudget < 0 || remainingTickBudget > rate) {
            throw new IllegalArgumentException(
                "Remaining recovery budget must fit the mode's per-tick limit"
            );
        }
        if (batteryHeadroom == 0 || !Double.isFinite(beforeSpeed)
            || !Double.isFinite(afterSpeed)
            || beforeSpeed <= 0.0
            || afterSpeed < 0.0
            || beforeSpeed <= afterSpeed) {
            return new Result(EMPTY, 0);
        }

        double speedRatio = afterSpeed / beforeSpeed;
        // Example: 10_000_000 micro-E of credit at ratio 0.5 loses 7_500_000 and keeps 2_500_000.
        // Brake accepts 7.5 E, giving 7 recovered and 500_000 pending. Coast halves this to
        // 3_750_000 and caps it at 2 E, giving 2 recovered and 0 pending.
        long lostMicros = (long) Math.floor(
            state.creditMicros() * (1.0 - speedRatio * speedRatio)
        );
        long remainingCredit = state.creditMicros() - lostMicros;
        long potentialMicros = mode == Mode.COAST
            ? lostMicros / 2
            : lostMicros;
        // Taking the min before multiplying keeps the product at most 8 * MICRO_E even for a huge
        // headroom. Micro-E above this cap, and the half discarded by coasting, are never carried
        // over.
        long acceptedMicros = Math.min(
            potentialMicros + state.pendingMicros(),
            Math.min(remainingTickBudget, batteryHeadroom) * MICRO_E
        );
        long recovered = acceptedMicros / MICRO_E;
        long pending = acceptedMicros % MICRO_E;
        // Stopping, or filling the battery's headroom, clears all credit and any pending fraction.
        State after = afterSpeed == 0.0 || recovered == batteryHeadroom
            ? EMPTY
            : new State(remainingCredit, pending);
        return new Result(after, recovered);
    }
}
