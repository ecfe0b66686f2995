/*
 * Checks how CircuitBreakerProtection.nextCount advances a run of overloaded ticks against a limit
 * of 32.
 */
package com.cynovio.powerworks.energy;

import com.cynovio.powerworks.energy.CircuitBreakerProtection.Observation;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CircuitBreakerProtectionTest {
    @Test
    void onlyConsecutiveOverloadedTicksCount() {
        // From 10 with count 5, an Observation at 11 above 32 gives 6. At 11 again the count stays
        // 5, and at 13 it restarts at 1. A load of exactly 32, or a false flag, gives 0, and a
        // count of 40 is not raised.
        assertEquals(6, CircuitBreakerProtection.nextCount(10, 5, new Observation(11, true, 33), 32));
        assertEquals(5, CircuitBreakerProtection.nextCount(11, 5, new Observation(11, true, 33), 32));
        assertEquals(1, CircuitBreakerProtection.nextCount(10, 5, new Observation(13, true, 33), 32));
        assertEquals(0, CircuitBreakerProtection.nextCount(10, 5, new Observation(11, true, 32), 32));
        assertEquals(0, CircuitBreakerProtection.nextCount(10, 5, new Observation(11, false, 99), 32));
        assertEquals(40, CircuitBreakerProtection.nextCount(10, 40, new Observation(11, true, 99), 32));
    }
}
