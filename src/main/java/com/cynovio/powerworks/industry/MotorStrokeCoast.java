/*
 * Decides whether a paid transfer stroke is still animating: a payment at tick 100 keeps ticks 100
 * through 109 in the STROKE_TICKS window, and -1 means none.
 */
package com.cynovio.powerworks.industry;

public final class MotorStrokeCoast {
    public static final int STROKE_TICKS = 10;

    private MotorStrokeCoast() {
    }

    public static boolean inWindow(long paidTransferTick, long currentTick) {
        return paidTransferTick >= 0L && currentTick >= paidTransferTick
                && currentTick - paidTransferTick < STROKE_TICKS;
    }

    public static boolean continues(long paidTransferTick, long currentTick,
            boolean sameTransferTarget) {
        return sameTransferTarget && inWindow(paidTransferTick, currentTick);
    }

}
