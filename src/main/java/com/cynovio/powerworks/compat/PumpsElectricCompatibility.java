/*
 * Decides which Pumps & Pistons addon/core version pairs the electric fuel policy supports. It
 * also decides which of those pairs must additionally report an active integration capability
 * before registration. Release-candidate pairs and transfer-compatible versions are delegated to
 * other compatibility classes.
 */
package com.cynovio.powerworks.compat;

public final class PumpsElectricCompatibility {
    private PumpsElectricCompatibility() {
    }

    /**
     * Release-candidate pairs are accepted first for any Minecraft. Otherwise only 26.1.2 and 26.2
     * qualify, the addon must equal the core string exactly, and the addon must be in the list or
     * transfer-compatible. For example, on 26.2 the pair "1.10.4-dev.9+26.2" / "1.10.4-dev.9+26.2"
     * passes, while a differing core fails.
     */
    public static boolean supports(String minecraftVersion, String addonVersion, String coreVersion) {
        if (PumpsReleaseCandidateCompatibility.supportsPair(minecraftVersion, addonVersion, coreVersion))
            return true;
        if (!"26.1.2".equals(minecraftVersion) && !"26.2".equals(minecraftVersion)) return false;
        if (addonVersion == null || !addonVersion.equals(coreVersion)) return false;
        return ("1.10.4-dev.8.pw1+" + minecraftVersion).equals(addonVersion)
                || ("1.10.4-dev.9+" + minecraftVersion).equals(addonVersion)
                || ("1.10.4-dev.10+" + minecraftVersion).equals(addonVersion)
                || ("1.10.4-dev.11+" + minecraftVersion).equals(addonVersion)
                || ("1.10.4-dev.12+" + minecraftVersion).equals(addonVersion)
                || ("1.10.4-dev.13+" + minecraftVersion).equals(addonVersion)
                || ("1.10.4-dev.12.garagejoint.1+" + minecraftVersion).equals(addonVersion)
                || ("1.10.4-dev.12.garagejoint.2+" + minecraftVersion).equals(addonVersion)
                || ("1.10.4-dev.13.garagejoint.1+" + minecraftVersion).equals(addonVersion)
                || ("1.10.4-dev.13.garagejoint.2+" + minecraftVersion).equals(addonVersion)
                || ("1.10.4-beta.1+" + minecraftVersion).equals(addonVersion)
                || ("1.10.4-dev.39.sync.1+" + minecraftVersion).equals(addonVersion)
                || PumpsTransferCompatibility.supports(minecraftVersion, addonVersion);
    }

    /**
     * Plain dev.8 to dev.13 and dev.12.garagejoint.1 do not need the capability. A
     * release-candidate pair that is not in this list and not transfer-compatible does not need it
     * either.
     */
    public static boolean requiresIntegrationCapability(String minecraftVersion, String addonVersion,
                                                        String coreVersion) {
        return supports(minecraftVersion, addonVersion, coreVersion)
                && (("1.10.4-dev.12.garagejoint.2+" + minecraftVersion).equals(addonVersion)
                || ("1.10.4-dev.13.garagejoint.1+" + minecraftVersion).equals(addonVersion)
                || ("1.10.4-dev.13.garagejoint.2+" + minecraftVersion).equals(addonVersion)
                || ("1.10.4-beta.1+" + minecraftVersion).equals(addonVersion)
                || ("1.10.4-dev.39.sync.1+" + minecraftVersion).equals(addonVersion)
                || PumpsTransferCompatibility.supports(minecraftVersion, addonVersion));
    }

    /**
     * Registration decision for supported combinations. Combinations that do not require
     * the integration capability are accepted as they are; the others must expose
     * capability version 1 with an active integration.
     */
    public static boolean registrationSupported(String minecraftVersion, String addonVersion,
                                                String coreVersion,
                                                int integrationCapabilityVersion,
                                                boolean integrationActive) {
        // For example, on 26.2 "1.10.4-beta.1+26.2" with capability version 2 is refused, while
        // "1.10.4-dev.9+26.2" passes with any capability values.
        return supports(minecraftVersion, addonVersion, coreVersion)
                && (!requiresIntegrationCapability(minecraftVersion, addonVersion, coreVersion)
                || integrationCapabilityVersion == 1 && integrationActive);
    }
}
