/*
 * Decides from exact version strings whether the fuel integration is enabled and whether it uses
 * the machine-fluid API. Any pair accepted by the release-candidate table passes both checks;
 * otherwise Minecraft must be one of two versions and the mod version must equal a listed prefix
 * followed by "+" and that same Minecraft version.
 */
package com.cynovio.powerworks.compat;

/**
 * Exact Minecraft and P&amp;P versions accepted by the optional fuel integration.
 */
public final class PumpsFuelCompatibility {
    private PumpsFuelCompatibility() {
    }

    public static boolean supports(String minecraftVersion, String coreVersion) {
        if (PumpsReleaseCandidateCompatibility.supports(minecraftVersion, coreVersion)) {
            return true;
        }
        // Every machine-API pair is also supported, plus two releases that use only the direct
        // neighbour path.
        return supportedMinecraft(minecraftVersion)
            && (usesMachineApi(minecraftVersion, coreVersion)
                || ("1.10.3+" + minecraftVersion).equals(coreVersion)
                || ("1.10.4-rc.1+" + minecraftVersion).equals(coreVersion));
    }

    public static boolean usesMachineApi(String minecraftVersion, String coreVersion) {
        if (PumpsReleaseCandidateCompatibility.supports(minecraftVersion, coreVersion)) {
            return true;
        }
        // Apart from the transfer-compatibility fallback, each accepted string is a listed prefix
        // joined by "+" to the Minecraft version, so a mismatched suffix is rejected.
        return supportedMinecraft(minecraftVersion)
            && (("1.10.4-dev.8+" + minecraftVersion).equals(coreVersion)
                || ("1.10.4-dev.8.pw1+" + minecraftVersion).equals(coreVersion)
                || ("1.10.4-dev.9+" + minecraftVersion).equals(coreVersion)
                || ("1.10.4-dev.10+" + minecraftVersion).equals(coreVersion)
                || ("1.10.4-dev.11+" + minecraftVersion).equals(coreVersion)
                || ("1.10.4-dev.12+" + minecraftVersion).equals(coreVersion)
                || ("1.10.4-dev.13+" + minecraftVersion).equals(coreVersion)
                || ("1.10.4-dev.12.garagejoint.1+" + minecraftVersion).equals(coreVersion)
                || ("1.10.4-dev.12.garagejoint.2+" + minecraftVersion).equals(coreVersion)
                || ("1.10.4-dev.13.garagejoint.1+" + minecraftVersion).equals(coreVersion)
                || ("1.10.4-dev.13.garagejoint.2+" + minecraftVersion).equals(coreVersion)
                || ("1.10.4-beta.1+" + minecraftVersion).equals(coreVersion)
                || ("1.10.4-dev.39.sync.1+" + minecraftVersion).equals(coreVersion)
                || PumpsTransferCompatibility.supports(minecraftVersion, coreVersion));
    }

    private static boolean supportedMinecraft(String version) {
        // Exact equality, so patch variants or suffixed Minecraft versions are not accepted.
        return "26.1.2".equals(version) || "26.2".equals(version);
    }
}
