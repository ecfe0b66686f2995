/*
 * Decides whether the mechanical bridges may run for a Minecraft and core version pair.
 * Release-candidate pairs are accepted first. Otherwise the pair needs one of the two listed
 * Minecraft versions together with a core build from a fixed list, or it must be a pair that the
 * transfer or quoted-work check accepts.
 */
package com.cynovio.powerworks.compat;

/**
 * Version authority for the P&P mechanical bridges.
 */
public final class PumpsMechanicalCompatibility {
    private PumpsMechanicalCompatibility() {}

    public static boolean supports(
            final String minecraftVersion,
            final String coreVersion) {
        // Release-candidate pairs pass at once, without the list below being consulted.
        if (PumpsReleaseCandidateCompatibility.supports(
                minecraftVersion,
                coreVersion)) {
            return true;
        }
        // Only the listed core builds on the supported Minecraft versions.
        if ((!"26.1.2".equals(minecraftVersion)
                && !"26.2".equals(minecraftVersion))
                || (
                !("1.10.4-dev.11+" + minecraftVersion).equals(coreVersion)
                        && !(
                        "1.10.4-dev.12+" + minecraftVersion).equals(
                        coreVersion)
                        && !(
                        "1.10.4-dev.13+" + minecraftVersion).equals(
                        coreVersion)
                        && !(
                        "1.10.4-dev.12.garagejoint.1+"
                                + minecraftVersion).equals(coreVersion)
                        && !("1.10.4-dev.12.garagejoint.2+"
                        + minecraftVersion).equals(coreVersion)
                        && !("1.10.4-dev.13.garagejoint.1+"
                        + minecraftVersion).equals(coreVersion)
                        && !("1.10.4-dev.13.garagejoint.2+"
                        + minecraftVersion).equals(coreVersion)
                        && !(
                        "1.10.4-beta.1+"
                                + minecraftVersion).equals(coreVersion)
                        && !(
                        "1.10.4-dev.39.sync.1+"
                                + minecraftVersion).equals(coreVersion)
                        && !(
                        PumpsTransferCompatibility.supports(
                                minecraftVersion,
                                coreVersion)
                        || PumpsQuotedWorkCompatibility.supports(
                        minecraftVersion,
                        coreVersion)))) {
            // The builds accepted here are the heat adapter's set plus the dev.11 build, and the
            // quoted-work check is consulted as well, so every pair the heat adapter accepts also
            // passes here.
            return false;
        }
        return true;
    }
}
