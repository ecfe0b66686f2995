/*
 * Decides whether the refinery heat adapter may run for a given Minecraft and core version pair.
 * It first defers to the release-candidate check. Otherwise it matches the core version against a
 * fixed set of build strings, each suffixed with "+" and the Minecraft version, or against the
 * transfer compatibility check.
 */
package com.cynovio.powerworks.compat;

/**
 * Version authority for the P&P refinery heat adapter.
 */
public final class PumpsHeatCompatibility {
    private PumpsHeatCompatibility() {}

    public static boolean supports(
            final String minecraftVersion,
            final String coreVersion) {
        // Release-candidate pairs pass at once, without the Minecraft version or the build list
        // below being consulted.
        if (PumpsReleaseCandidateCompatibility.supports(
                minecraftVersion,
                coreVersion)) {
            return true;
        }
        // Only the listed core builds on the supported Minecraft versions.
        if ((!"26.1.2".equals(minecraftVersion)
                && !"26.2".equals(minecraftVersion))
                || (
                !("1.10.4-dev.12+" + minecraftVersion).equals(coreVersion)
                        && !("1.10.4-dev.13+" + minecraftVersion).equals(
                        coreVersion)
                        && !("1.10.4-dev.12.garagejoint.1+"
                                + minecraftVersion).equals(coreVersion)
                        && !("1.10.4-dev.12.garagejoint.2+"
                        + minecraftVersion).equals(coreVersion)
                        && !("1.10.4-dev.13.garagejoint.1+"
                        + minecraftVersion).equals(coreVersion)
                        && !("1.10.4-dev.13.garagejoint.2+"
                        + minecraftVersion).equals(coreVersion)
                        && !("1.10.4-beta.1+"
                                + minecraftVersion).equals(coreVersion)
                        && !("1.10.4-dev.39.sync.1+"
                        + minecraftVersion).equals(coreVersion)
                        && !PumpsTransferCompatibility.supports(
                        minecraftVersion,
                        coreVersion))) {
            // Reached when the Minecraft version is neither listed value, or when the core string
            // matches none of the composed builds and the transfer check also refuses; a listed
            // build paired with an unlisted Minecraft version is therefore rejected.
            return false;
        }
        return true;
    }
}
