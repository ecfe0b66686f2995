/*
 * Decides whether the optional quoted-work providers apply. Release-candidate pairs pass.
 * Otherwise the Minecraft version must be one of the two listed, and the core version must be one
 * of the two large-pumpjack builds suffixed with "+" and that Minecraft version.
 */
package com.cynovio.powerworks.compat;

/**
 * Version authority for Powerworks' optional quoted-work providers.
 */
public final class PumpsQuotedWorkCompatibility {
    private PumpsQuotedWorkCompatibility() {}

    public static boolean supports(
            final String minecraftVersion,
            final String coreVersion) {
        if (PumpsReleaseCandidateCompatibility.supports(
                minecraftVersion,
                coreVersion)) {
            return true;
        }
        // Only the listed core builds on the supported Minecraft versions.
        if ((!"26.1.2".equals(minecraftVersion)
                && !"26.2".equals(minecraftVersion))
                || !(
                ("1.10.5-dev.46.large-pumpjack.8+"
                        + minecraftVersion).equals(coreVersion)
                        || ("1.10.5-dev.46.large-pumpjack.9+"
                        + minecraftVersion).equals(coreVersion))) {
            return false;
        }
        return true;
    }
}
