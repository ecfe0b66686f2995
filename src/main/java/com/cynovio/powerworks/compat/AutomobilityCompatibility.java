/*
 * Decides from exact version strings whether an installed automobility version works with a given
 * Minecraft version, and which extra guards that pairing needs. supports tries the release
 * qualification, then the integrated-core qualification, then the derived beta and independent
 * strings, then the shared reverse-joint build and finally two older builds.
 * requiresSharedReverseGuard and requiresIgnition repeat subsets of the same checks. A Minecraft
 * version not in the list makes the derived strings null.
 */
package com.cynovio.powerworks.compat;

/** Accepted Automobility mod-version contract. */
public final class AutomobilityCompatibility {
    public static final String SHARED_REVERSE_JOINT = "0.5.0-unofficial.36.garage.6.joint.1";

    private AutomobilityCompatibility() {
    }

    public static boolean supports(String automobilityVersion, String minecraftVersion) {
        if (AutomobilityReleaseQualification.coreQualified(automobilityVersion, minecraftVersion)
                || IntegratedCoreQualification.qualified(automobilityVersion, minecraftVersion)) return true;
        String beta = betaVersion(minecraftVersion);
        if (beta != null && beta.equals(automobilityVersion)) return true;
        String independent = independentVersion(minecraftVersion);
        if (independent != null && independent.equals(automobilityVersion)) return true;
        // This build is accepted on each Minecraft version that supportedMinecraft lists.
        if (SHARED_REVERSE_JOINT.equals(automobilityVersion)) return supportedMinecraft(minecraftVersion);
        // The two older builds pass on the same three Minecraft versions, but unlike the other
        // string matches they do not trigger requiresSharedReverseGuard.
        return ("0.5.0-unofficial.36".equals(automobilityVersion)
                || "0.5.0-unofficial.36.garage.5".equals(automobilityVersion))
                && ("26.1.2".equals(minecraftVersion) || "26.2".equals(minecraftVersion) || "26.3".equals(minecraftVersion));
    }

    private static boolean supportedMinecraft(String minecraftVersion) {
        return "26.1.2".equals(minecraftVersion) || "26.2".equals(minecraftVersion)
                || "26.3".equals(minecraftVersion);
    }

    public static String independentVersion(String minecraftVersion) {
        if (!supportedMinecraft(minecraftVersion)) return null;
        // Example: 26.3 gives 1.0.0-dev.1+26.3-fabric; an unlisted version gives null.
        return "1.0.0-dev.1+" + minecraftVersion + "-fabric";
    }

    public static boolean requiresSharedReverseGuard(String automobilityVersion, String minecraftVersion) {
        String independent = independentVersion(minecraftVersion);
        String beta = betaVersion(minecraftVersion);
        return AutomobilityReleaseQualification.coreQualified(automobilityVersion, minecraftVersion)
                || IntegratedCoreQualification.qualified(automobilityVersion, minecraftVersion)
                || (beta != null && beta.equals(automobilityVersion))
                || (SHARED_REVERSE_JOINT.equals(automobilityVersion) && supportedMinecraft(minecraftVersion))
                || (independent != null && independent.equals(automobilityVersion));
    }

    public static String proposedCoreVersion(String minecraft) {
        return AutomobilityReleaseQualification.proposedCoreVersion(minecraft);
    }

    public static boolean requiresIgnition(String automobilityVersion, String minecraft) {
        return AutomobilityReleaseQualification.coreQualified(automobilityVersion, minecraft)
                || IntegratedCoreQualification.qualified(automobilityVersion, minecraft);
    }

    public static String betaVersion(String minecraft) {
        // Only two Minecraft versions have a beta string: 26.2 gives 1.0.0-beta.1+26.2-fabric,
        // while 26.3 gives null.
        if (!"26.1.2".equals(minecraft) && !"26.2".equals(minecraft)) return null;
        return "1.0.0-beta.1+" + minecraft + "-fabric";
    }
}
