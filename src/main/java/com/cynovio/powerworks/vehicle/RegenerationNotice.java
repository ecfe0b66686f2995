package com.cynovio.powerworks.vehicle;

import java.util.Objects;

/**
 * Issues regenerative-braking notices only for contiguous recovery of at
 * least 1E.  The first recovering tick is reported immediately; afterwards
 * recovered energy is collapsed into at most one notice per REFRESH_TICKS.
 * A refresh window without recovery ends the burst with a BATTERY notice, as
 * does an interrupted (replayed-late or skipped) tick sequence.
 */
public final class RegenerationNotice {

    public static final int REFRESH_TICKS = 5;

    /** Notice kinds: nothing, recovered energy, or a bare battery edge. */
    public enum Kind { NONE, RECOVERED, BATTERY }

    public record Decision(Kind kind, long recoveredEnergy) {
        public Decision {
            Objects.requireNonNull(kind, "kind");
            // A RECOVERED notice holds at most one refresh window at full brake, 5 * 8 = 40 E. The
            // first tick of a burst reports at most 8. NONE and BATTERY must carry zero.
            if (kind == Kind.RECOVERED
                ? recoveredEnergy <= 0
                  || recoveredEnergy > REFRESH_TICKS * RegenerativeBraking.BRAKE_LIMIT_PER_TICK
                : recoveredEnergy != 0) {
                throw new IllegalArgumentException(
                    "Only a recovery notice may contain bounded positive energy"
                );
            }
        }
    }

    public static final Decision NONE = new Decision(Kind.NONE, 0);
    public static final Decision BATTERY = new Decision(Kind.BATTERY, 0);

    private boolean sampled;
    private long lastTick;
    private boolean active;
    private int ticksSinceNotice;
    private long pendingEnergy;

    public RegenerationNotice() {}

    /**
     * Feed this vehicle's current server tick.  A repeated tick is ignored;
     * a skipped or out-of-order tick resets the burst, emitting BATTERY if one
     * was active.
     */
    public Decision tick(long tick, long actuallyRecovered) {
        if (actuallyRecovered < 0
            || actuallyRecovered > RegenerativeBraking.BRAKE_LIMIT_PER_TICK) {
            throw new IllegalArgumentException(
                "Recovered energy must fit the actual per-tick limit"
            );
        }

        Decision interrupted = NONE;
        if (sampled) {
            // A repeated tick changes nothing and its recovered energy is not counted.
            if (tick == lastTick) return NONE;
            // The MAX_VALUE check stops lastTick + 1 from overflowing to MIN_VALUE and passing as
            // consecutive.
            if (lastTick == Long.MAX_VALUE || tick != lastTick + 1) {
                // Reset clears sampled, which is set again just below. If this tick starts a new
                // burst, its RECOVERED notice is returned in place of this BATTERY.
                interrupted = reset();
            }
        }

        sampled = true;
        lastTick = tick;

        if (!active) {
            if (actuallyRecovered == 0) return interrupted;
            active = true;
            return new Decision(Kind.RECOVERED, actuallyRecovered);
        }

        pendingEnergy += actuallyRecovered;
        // Example: a burst starting at tick 100 reports at once, then ticks 101 to 105 accumulate
        // and report together at tick 105.
        if (++ticksSinceNotice < REFRESH_TICKS) return NONE;

        ticksSinceNotice = 0;
        if (pendingEnergy > 0) {
            Decision result = new Decision(Kind.RECOVERED, pendingEnergy);
            pendingEnergy = 0;
            return result;
        }

        // A refresh window without recovery ends the burst; the next nonzero
        // recovery starts a new one.
        active = false;
        return BATTERY;
    }

    public boolean active() {
        return active;
    }

    /** Leaves the active state so a later recovery cannot inherit a burst. */
    public Decision reset() {
        boolean wasActive = active;
        sampled = false;
        lastTick = 0;
        active = false;
        ticksSinceNotice = 0;
        pendingEnergy = 0;
        return wasActive ? BATTERY : NONE;
    }
}
