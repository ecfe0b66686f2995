/*
 * Holds one validated server reading of a meter block: a header with block key, tier, position and
 * two ticks, up to twelve labelled readings, and closing status and remedy keys. The compact
 * constructors reject malformed input at construction, so any instance already meets the bounds
 * that the network codec and the client display rely on.
 */
package com.cynovio.powerworks.diagnostics;

import java.util.List;
import java.util.Objects;

/** Exact, bounded server reading; every text field is a validated translation key. */
public record MeterDiagnosticsSnapshot(String blockKey, String tier, int x, int y, int z, long serverTick,
        long sampleTick, List<Reading> readings, String statusKey, String remedyKey) {
    public static final int MAX_READINGS = 12;
    public static final int MAX_KEY_LENGTH = 128;

    public MeterDiagnosticsSnapshot {
        blockKey = key(blockKey);
        statusKey = key(statusKey);
        remedyKey = key(remedyKey);
        Objects.requireNonNull(tier);
        // sampleTick may be -1, which passes here but never counts as fresh in isFresh. The
        // 16-character tier cap matches the limit the codec uses.
        if (tier.length() > 16 || serverTick < 0 || sampleTick < -1 || sampleTick > serverTick) {
            throw new IllegalArgumentException("Invalid meter header");
        }
        // Copying before the size check makes the stored list immutable, and a null list or null
        // element throws here.
        readings = List.copyOf(readings);
        if (readings.size() > MAX_READINGS) throw new IllegalArgumentException("Too many readings");
    }

    /**
     * A sample is fresh when both ticks are non-negative, the sample is not ahead of now, and it
     * is at most two ticks old: with now 100, sample 98 is fresh and sample 97 is not.
     */
    public static boolean isFresh(long now, long sample) {
        return now >= 0 && sample >= 0 && sample <= now && now - sample <= 2;
    }

    private static String key(String value) {
        Objects.requireNonNull(value);
        if (value.isEmpty() || value.length() > MAX_KEY_LENGTH || !value.matches("[a-z0-9_.]+")) {
            throw new IllegalArgumentException("Invalid translation key");
        }
        return value;
    }

    public record Reading(String labelKey, long value, long capacity, boolean rate) {
        public Reading {
            labelKey = key(labelKey);
            if (value < 0 || capacity < 0) throw new IllegalArgumentException("Negative reading");
        }
    }
}
