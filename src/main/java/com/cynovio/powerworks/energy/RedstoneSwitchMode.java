/*
 * Maps a breaker's saved automation mode to and from its numeric wire id and its enum name.
 * Unknown ids or names give an empty Optional. Evaluation turns mode, master switch, configuration
 * validity and the observed redstone level into one of six states, and only CONDUCTING lets the
 * breaker connect.
 */
package com.cynovio.powerworks.energy;

import java.util.Arrays;
import java.util.Optional;

/** Persistent automation mode of a redstone-controlled breaker. */
public enum RedstoneSwitchMode {
    MANUAL(0),
    ON_SIGNAL(1),
    OFF_SIGNAL(2);

    /**
     * Marks a signal that could not be observed; valid levels are 0 through 15.
     */
    public static final int UNKNOWN_SIGNAL = -1;

    private final int wireId;

    RedstoneSwitchMode(int wireId) {
        this.wireId = wireId;
    }

    public int wireId() {
        return wireId;
    }

    public static Optional<RedstoneSwitchMode> fromWireId(int id) {
        return Arrays.stream(values()).filter(mode -> mode.wireId == id).findFirst();
    }

    public static Optional<RedstoneSwitchMode> fromSavedName(String name) {
        return Arrays.stream(values()).filter(mode -> mode.name().equals(name)).findFirst();
    }

    /** Deterministic switch state. */
    public enum State {
        MASTER_OFF,
        INVALID_CONFIGURATION,
        SIGNAL_UNAVAILABLE,
        WAITING_FOR_SIGNAL,
        WAITING_FOR_NO_SIGNAL,
        CONDUCTING;

        public boolean permitsConnection() {
            return this == CONDUCTING;
        }
    }

    /**
     * Evaluates the switch at an observed signal. {@link #UNKNOWN_SIGNAL} fails closed outside
     * manual mode.
     */
    public State evaluate(boolean masterOpen, boolean invalidConfiguration, int signal) {
        // The range check runs first, so an out-of-range signal throws even when the master switch
        // is open.
        if (signal < UNKNOWN_SIGNAL || signal > 15) {
            throw new IllegalArgumentException("Invalid observed redstone signal");
        }
        if (masterOpen) {
            return State.MASTER_OFF;
        }
        if (invalidConfiguration) {
            return State.INVALID_CONFIGURATION;
        }
        // Checks run in priority order: master switch, then configuration, then manual mode, so
        // manual conducts whatever the signal, including an unknown one.
        if (this == MANUAL) {
            return State.CONDUCTING;
        }
        if (signal == UNKNOWN_SIGNAL) {
            return State.SIGNAL_UNAVAILABLE;
        }
        return switch (this) {
            case MANUAL -> State.CONDUCTING;
            // Example: ON_SIGNAL conducts at level 7 and waits at 0; OFF_SIGNAL does the reverse.
            case ON_SIGNAL -> signal > 0 ? State.CONDUCTING : State.WAITING_FOR_SIGNAL;
            case OFF_SIGNAL -> signal == 0 ? State.CONDUCTING : State.WAITING_FOR_NO_SIGNAL;
        };
    }
}
