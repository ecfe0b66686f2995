/*
 * Decides whether a coal generator may run, based on the saved mode and thresholds, the enable
 * flag, the backup battery's energy and how that battery was found. Manual mode follows the enable
 * flag. Automatic mode runs a latch that starts at the low threshold and holds until the high one,
 * and the caller must pass the returned latched value back in on the next call.
 */
package com.cynovio.powerworks.generation;

import java.util.Locale;
import java.util.Objects;

/** Pure coal-backup control evaluation. */
public final class CoalBackupControl {
    public static final Config DEFAULT = new Config(Mode.MANUAL, 20, 80);

    private CoalBackupControl() {
    }

    public enum Mode {
        MANUAL,
        AUTO
    }

    public enum Context {
        AVAILABLE,
        MISSING,
        AMBIGUOUS,
        UNAUTHORIZED,
        UNREACHABLE
    }

    public enum Status {
        MANUAL,
        DISABLED,
        STANDBY,
        ACTIVE,
        MISSING,
        AMBIGUOUS,
        UNAUTHORIZED,
        UNREACHABLE,
        INVALID_SETTINGS;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public record Config(Mode mode, int lowPercent, int highPercent) {
        public Config {
            Objects.requireNonNull(mode);
            if (lowPercent < 0 || highPercent > 100 || lowPercent >= highPercent)
                throw new IllegalArgumentException("Backup thresholds require 0 <= low < high <= 100");
        }
    }

    public record Result(boolean latched, boolean permitsGeneration, Status status) {
    }

    public static Result evaluate(
            Config config, boolean latched, boolean enabled, long stored, long capacity, Context context) {
        Objects.requireNonNull(config);
        Objects.requireNonNull(context);
        if (stored < 0 || capacity < 0 || stored > capacity
                || context == Context.AVAILABLE && capacity == 0)
            throw new IllegalArgumentException("Invalid observed battery energy");
        if (config.mode() == Mode.MANUAL)
            return new Result(false, enabled, enabled ? Status.MANUAL : Status.DISABLED);
        // Context and Status share these names, so an unavailable battery maps straight to its
        // status and clears the latch.
        if (context != Context.AVAILABLE)
            return new Result(false, false, Status.valueOf(context.name()));
        // Disabling in automatic mode keeps the latch, so re-enabling resumes a charge cycle that
        // is already underway.
        if (!enabled)
            return new Result(latched, false, Status.DISABLED);

        // Low rounds down and high rounds up without multiplying the full capacity. With 65,536 at
        // 20 and 80 percent, low is 13,107 and high is 52,429, so generation starts at or below
        // 13,107 and, once latched, continues while below 52,429.
        long low = capacity / 100L * config.lowPercent()
                + capacity % 100L * config.lowPercent() / 100L;
        long high = capacity / 100L * config.highPercent()
                + (capacity % 100L * config.highPercent() + 99L) / 100L;
        boolean next = stored <= low || latched && stored < high;
        return new Result(next, next, next ? Status.ACTIVE : Status.STANDBY);
    }
}
