/*
 * Widens the release-candidate check with a fixed set of development core builds. These are
 * accepted only for Minecraft 26.1.2 or 26.2, and each must carry the matching "+<minecraft>"
 * suffix. Any other version then falls through to the quoted-work compatibility check.
 */
package com.cynovio.powerworks.compat;

public final class PumpsTransferCompatibility {
    private PumpsTransferCompatibility() {}

    public static boolean supports(String minecraftVersion, String coreVersion) {
        if (PumpsReleaseCandidateCompatibility.supports(minecraftVersion, coreVersion)) return true;
        if (!"26.1.2".equals(minecraftVersion) && !"26.2".equals(minecraftVersion)) return false;
        return ("1.10.5-dev.40.joint.3+" + minecraftVersion).equals(coreVersion)
                || ("1.10.5-dev.41.retro.1+" + minecraftVersion).equals(coreVersion)
                || ("1.10.5-dev.42.retro-survival.1+" + minecraftVersion).equals(coreVersion)
                || ("1.10.5-dev.44.industrial.1+" + minecraftVersion).equals(coreVersion)
                || PumpsQuotedWorkCompatibility.supports(minecraftVersion, coreVersion);
    }
}
