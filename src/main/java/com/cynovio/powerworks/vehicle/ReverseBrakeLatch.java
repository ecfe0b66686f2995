package com.cynovio.powerworks.vehicle;

/**
 * Pure mirror of a reverse-entry guard.  While the backward input is held,
 * the latch stays HELD once triggered, or whenever forward intent is present
 * or the signed speed is positive or not finite.  Releasing backward input
 * returns READY.
 */
public record ReverseBrakeLatch(boolean waitingForRelease) {

    public static final ReverseBrakeLatch READY =
        new ReverseBrakeLatch(false);

    private static final ReverseBrakeLatch HELD =
        new ReverseBrakeLatch(true);

    /**
     * @param forwardIntent forward input
     * @param brakeHeld backward input
     * @param signedSpeed signed longitudinal speed
     */
    public ReverseBrakeLatch tick(
        boolean forwardIntent,
        boolean brakeHeld,
        double signedSpeed
    ) {
        // Releasing backward input always clears the latch, even after it was triggered.
        if (!brakeHeld) return READY;
        // Once HELD, the latch stays until release. A NaN or infinite speed counts as moving
        // forward. Zero or reverse speed without forward intent stays READY.
        if (waitingForRelease || forwardIntent
            || !Double.isFinite(signedSpeed)
            || signedSpeed > 0.0) {
            return HELD;
        }
        return READY;
    }
}
