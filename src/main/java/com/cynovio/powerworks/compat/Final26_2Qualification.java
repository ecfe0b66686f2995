/*
 * Pure decision logic with no I/O: callers pass in version strings and hashes, and the methods say
 * whether the final 26.2 Core or the pumps set qualifies. Final26_2RuntimeAdmission collects those
 * values from the loader, and the pinned digests come from Final26_2OwnerInputs. There are two
 * pumps paths. finalPumps matches the pinned current hashes, and legacyPumps matches the LEGACY_
 * constants. validPumps keeps the two apart, so no single pair of hashes can satisfy both.
 */
package com.cynovio.powerworks.compat;

import java.util.Map;

public final class Final26_2Qualification {
    public static final String CORE = "1.3.0+26.2-fabric";
    public static final String PUMPS = "1.11.0-beta.1+26.2";
    /**
     * Used both as the zip entry name looked up inside the parent jar and as the parent
     * sub-location the nested addon's origin must report.
     */
    public static final String NESTED = "META-INF/jars/pumps-and-pistons-automobility-"
            + "1.11.0-beta.1+26.2.jar";

    static final String LEGACY_OWNER_SEAL =
            "580FAD075263C54E96BAB25E1DBFC5447971ECC357C2594D29FA5FFC28BA69C3";
    static final String LEGACY_PARENT =
            "118C6EC07E77A719F4F4417ED7176DB5125E91D2B2267E9C6BD145E50ED33BAB";
    static final String LEGACY_NESTED =
            "75A4F7A3B4D0D00DCC07D8963CA90EE01A697D5A2E4B91216178B1D9D757FDB1";

    private Final26_2Qualification() {}

    record PumpsInput(String parentHash, String nestedHash, String ownerSeal) {}

    public static boolean coreCandidate(String version) {
        return CORE.equals(version);
    }

    public static boolean pumpsCandidate(String version) {
        return PUMPS.equals(version);
    }

    /**
     * Checks versions and the shape of the pinned inputs only; coreBytes adds the byte comparison
     * on top.
     */
    public static boolean coreSelector(String version, String minecraft) {
        return coreCandidate(version) && "26.2".equals(minecraft)
                && digest(Final26_2OwnerInputs.CORE_OWNER_SEAL)
                && !Final26_2OwnerInputs.CORE_BRIDGES.isEmpty();
    }

    /**
     * Passing separateMomentum as true always fails. observed must hold exactly the CORE_BRIDGES
     * keys, each with a matching value.
     */
    public static boolean coreBytes(String version, String minecraft, boolean separateMomentum,
            Map<String, String> observed) {
        return !separateMomentum && coreSelector(version, minecraft)
                && Final26_2OwnerInputs.CORE_BRIDGES.equals(observed);
    }

    public static boolean pumpsBound() {
        return validPumps(Final26_2OwnerInputs.PUMPS);
    }

    public static boolean finalPumps(String minecraft, String parentVersion, String addonVersion,
            String parentHash, String nestedHash, boolean nestedOrigin,
            String automobility, boolean finalCoreAdmitted) {
        return finalPumps(Final26_2OwnerInputs.PUMPS, minecraft, parentVersion,
                addonVersion, parentHash, nestedHash, nestedOrigin, automobility, finalCoreAdmitted);
    }

    /**
     * With automobility null, the Core-related terms are skipped. With automobility
     * "1.3.0+26.2-fabric", finalCoreAdmitted must be true and the addon must be loaded at PUMPS;
     * any other automobility version fails. An addonVersion of null is allowed only when
     * automobility is also null.
     */
    static boolean finalPumps(PumpsInput expected, String minecraft, String parentVersion, String addonVersion,
            String parentHash, String nestedHash, boolean nestedOrigin,
            String automobility, boolean finalCoreAdmitted) {
        return validPumps(expected) && "26.2".equals(minecraft) && PUMPS.equals(parentVersion)
                && (addonVersion == null || PUMPS.equals(addonVersion)) && nestedOrigin
                && expected.parentHash.equals(parentHash) && expected.nestedHash.equals(nestedHash)
                && (automobility == null || CORE.equals(automobility) && finalCoreAdmitted
                && PUMPS.equals(addonVersion));
    }

    /**
     * Does not call validPumps or use finalCoreAdmitted. It accepts a null automobility or any
     * version other than CORE, but requires the parent and embedded hashes to equal the legacy
     * pair.
     */
    public static boolean legacyPumps(String minecraft, String parentVersion, String addonVersion,
            String parentHash, String nestedHash, boolean nestedOrigin, String automobility) {
        return "26.2".equals(minecraft) && PUMPS.equals(parentVersion)
                && (addonVersion == null || PUMPS.equals(addonVersion))
                && LEGACY_PARENT.equals(parentHash) && LEGACY_NESTED.equals(nestedHash)
                && nestedOrigin && !CORE.equals(automobility);
    }

    /**
     * Returns false for null. Any pinned value that is badly shaped or equal to its legacy
     * counterpart fails.
     */
    static boolean validPumps(PumpsInput input) {
        return input != null && digest(input.parentHash) && digest(input.nestedHash)
                && digest(input.ownerSeal)
                && !LEGACY_OWNER_SEAL.equals(input.ownerSeal)
                && !LEGACY_PARENT.equals(input.parentHash)
                && !LEGACY_NESTED.equals(input.nestedHash);
    }

    /**
     * The pattern is case-sensitive, so lowercase hex fails; hash() in Final26_2RuntimeAdmission
     * emits uppercase to match.
     */
    static boolean digest(String text) {
        return text != null && text.matches("[A-F0-9]{64}") && !text.equals("0".repeat(64));
    }
}
