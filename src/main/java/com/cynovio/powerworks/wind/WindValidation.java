/*
 * Holds the tower-scan and per-tick lookup limits, and the statuses that scans, samples and
 * turbines report.
 */
package com.cynovio.powerworks.wind;

/** Shared wind-base validation outcomes and limits. */
public final class WindValidation {
    /**
     * A scan finding only tower blocks up to this height reports TOO_TALL.
     */
    public static final int MAX_TOWER_HEIGHT = 48;
    /**
     * Caps distinct bases looked up per level per game tick.
     */
    public static final int MAX_SAMPLES_PER_LEVEL_TICK = 64;

    private WindValidation() {
    }

    public enum Status {
        NOT_SAMPLED,
        NO_BASE,
        TOWER_GAP,
        TOO_SHORT,
        TOO_TALL,
        UNLOADED,
        OBSTRUCTED,
        BRAKED,
        STORM_CUT_OUT,
        WIND_CUT_OUT,
        CALM,
        STARTING,
        GENERATING,
        CURTAILED,
        OVERLOAD,
        BUDGET_LIMIT
    }
}
