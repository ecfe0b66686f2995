/*
 * Picks where the momentum drive comes from: the integrated core when it qualifies, otherwise a
 * separately installed mod, otherwise none.
 */
package com.cynovio.powerworks.compat;

public enum DriveProviderSelection {
    INTEGRATED_CORE, SEPARATE_MOD, ABSENT;

    public static DriveProviderSelection choose(boolean integratedQualified, boolean standalonePresent) {
        // When both are present, an exception is thrown instead of choosing one of them.
        if (integratedQualified && standalonePresent) {
            throw new IllegalStateException("Integrated Automobility cannot use a second Momentum provider");
        }
        return integratedQualified ? INTEGRATED_CORE
                : standalonePresent ? SEPARATE_MOD : ABSENT;
    }
}
