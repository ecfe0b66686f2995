/*
 * Decides whether a Minecraft version and a Pumps core version, or a core and addon pair, are
 * accepted for release. It first defers to the unified pair qualification and otherwise falls back
 * to a fixed table with one profile per Minecraft version. Each profile's constructor forces its
 * core and addon versions to be equal and non-blank and its seal to be 64 uppercase hex
 * characters. supportsPair builds on supports, so a pair passes the fallback only when the core
 * alone would pass.
 */
package com.cynovio.powerworks.compat;

import java.util.Map;
import java.util.Objects;

/** Owner-qualified Pumps release profiles, keyed by Minecraft version. */
public final class PumpsReleaseCandidateCompatibility {
    private static final String OWNER_SEAL =
            "580FAD075263C54E96BAB25E1DBFC5447971ECC357C2594D29FA5FFC28BA69C3";
    private static final Map<String, QualifiedProfile> QUALIFIED_PROFILES = Map.of(
            "26.1.2",
            new QualifiedProfile(
                    "1.11.1+26.1.2",
                    "1.11.1+26.1.2",
                    OWNER_SEAL),
            "26.2",
            new QualifiedProfile(
                    "1.11.1+26.2",
                    "1.11.1+26.2",
                    OWNER_SEAL),
            "26.3",
            new QualifiedProfile(
                    "1.11.1+26.3",
                    "1.11.1+26.3",
                    OWNER_SEAL));

    private PumpsReleaseCandidateCompatibility() {
    }

    public static String bindingState() {
        return QUALIFIED_PROFILES.isEmpty() ? "UNBOUND" : "BOUND";
    }

    /**
     * For example, Minecraft "26.2" with core "1.11.1+26.2" fails the unified check, finds the
     * 26.2 profile, matches its core exactly and confirms the core ends with "+26.2", so the
     * result is true.
     */
    public static boolean supports(String minecraftVersion, String coreVersion) {
        if (PumpsUnifiedPairQualification.supportsCore(minecraftVersion, coreVersion)) {
            return true;
        }
        final QualifiedProfile profile = profile(minecraftVersion);
        return profile != null && profile.coreVersion().equals(coreVersion)
                && profile.coreVersion().endsWith("+" + minecraftVersion);
    }

    public static boolean supportsPair(
            String minecraftVersion, String addonVersion, String coreVersion) {
        if (PumpsUnifiedPairQualification.supportsPair(minecraftVersion, addonVersion, coreVersion)) {
            return true;
        }
        final QualifiedProfile profile = profile(minecraftVersion);
        return supports(minecraftVersion, coreVersion)
                && profile.addonVersion().equals(addonVersion)
                && Objects.equals(coreVersion, addonVersion);
    }

    /**
     * Returns null for any version outside the three listed ones before the map is consulted.
     */
    private static QualifiedProfile profile(String minecraftVersion) {
        return ("26.1.2".equals(minecraftVersion)
                || "26.2".equals(minecraftVersion)
                || "26.3".equals(minecraftVersion))
                ? QUALIFIED_PROFILES.get(minecraftVersion)
                : null;
    }

    private record QualifiedProfile(
            String coreVersion, String addonVersion, String ownerSealSha256) {
        /**
         * Runs at class initialisation for each table entry, so a malformed profile stops the
         * class from loading.
         */
        private QualifiedProfile {
            coreVersion = Objects.requireNonNull(coreVersion);
            addonVersion = Objects.requireNonNull(addonVersion);
            ownerSealSha256 = Objects.requireNonNull(ownerSealSha256);
            if (coreVersion.isBlank() || !coreVersion.equals(addonVersion)
                    || !ownerSealSha256.matches("[A-F0-9]{64}")) {
                throw new IllegalArgumentException(
                        "Release qualification needs an exact matched sealed pair");
            }
        }
    }
}
