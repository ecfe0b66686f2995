/*
 * Checks CoalBackupControl.evaluate: AUTO hysteresis between a 20% threshold and an 80% threshold,
 * and the result when the battery is missing.
 */
package com.cynovio.powerworks.generation;

import com.cynovio.powerworks.generation.CoalBackupControl.Config;
import com.cynovio.powerworks.generation.CoalBackupControl.Context;
import com.cynovio.powerworks.generation.CoalBackupControl.Mode;
import com.cynovio.powerworks.generation.CoalBackupControl.Status;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CoalBackupControlTest {
    private static final Config AUTO = new Config(Mode.AUTO, 20, 80);

    private static Status status(boolean latched, long stored) {
        // A capacity of 1,001 puts 20% at 200.2 and 80% at 800.8, so 200 and 201, and 800 and 801,
        // fall on either side of each threshold.
        return CoalBackupControl.evaluate(AUTO, latched, true, stored, 1_001, Context.AVAILABLE).status();
    }

    @Test
    void hysteresisStartsAtLowAndHoldsUntilHigh() {
        // Unlatched, 200 starts it and 201 does not; latched, 800 keeps it running and 801 stops
        // it.
        assertEquals(Status.ACTIVE, status(false, 200));
        assertEquals(Status.STANDBY, status(false, 201));
        assertEquals(Status.ACTIVE, status(true, 800));
        assertEquals(Status.STANDBY, status(true, 801));
    }

    @Test
    void manualModeAndMissingBatteryDecideWithoutThresholds() {
        // DEFAULT still permits generation with the battery missing and a capacity of zero.
        assertTrue(CoalBackupControl.evaluate(CoalBackupControl.DEFAULT, true, true, 0, 0, Context.MISSING)
                .permitsGeneration());
        // Under AUTO a missing battery reports MISSING and drops the latch that was passed in as
        // true.
        CoalBackupControl.Result missing = CoalBackupControl.evaluate(AUTO, true, true, 0, 0, Context.MISSING);
        assertEquals(Status.MISSING, missing.status());
        assertFalse(missing.latched());
    }
}
