/*
 * Turns stored and maximum energy into a comparator signal from 0 to 15, giving 0 for empty or
 * invalid input and 15 only when full.
 */
package com.cynovio.powerworks.redstone;

import java.math.BigInteger;

/** Maps battery fill state to the complete Minecraft comparator range. */
public final class BatteryComparatorSignal {
	private static final BigInteger LEVELS = BigInteger.valueOf(14);

	private BatteryComparatorSignal() {}

	public static int signal(long storedBi, long maxStoredBi) {
		return signal(storedBi, maxStoredBi, true);
	}

	public static int signal(long storedBi, long maxStoredBi, boolean valid) {
		if (!valid || maxStoredBi <= 0 || storedBi < 0 || storedBi > maxStoredBi) return 0;
		if (storedBi == 0) return 0;
		if (storedBi == maxStoredBi) return 15;
		// Partial fills map to 1 through 14; BigInteger keeps stored times 14 from overflowing a
		// long. For example, 500 of 1000 gives 7000 / 1000 = 7, plus 1 = 8.
		return 1 + BigInteger.valueOf(storedBi).multiply(LEVELS)
				.divide(BigInteger.valueOf(maxStoredBi)).intValueExact();
	}
}
