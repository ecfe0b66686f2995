/*
 * Holds one fixed record per supported Minecraft version, with the expected core and momentum
 * versions, jar digests and contract numbers. A core version qualifies only when it equals that
 * record's version and the record passes its own consistency check. The proposed-version methods
 * build the expected strings from the Minecraft version and Input.valid compares the record
 * against them, so the table and those formulas must change together.
 */
package com.cynovio.powerworks.compat;

import java.util.Map;

/** Exact combined integrated-core input set, with no version range. */
public final class AutomobilityReleaseQualification {
    public static final int PHYSICS_CONTRACT_REVISION = 4;
    public static final int IGNITION_RUNNING = 2;
    private static final String OWNER_HANDOFF_SHA256 =
            "225098069F4AEE19056279099484A2587DFD87E0188412BBCA8FC1574ABFD957";
    /**
     * Immutable table keyed by exact Minecraft version; a missing key counts as unqualified.
     */
    private static final Map<String, Input> INPUTS = Map.of(
            "26.1.2", new Input("1.2.0+26.1.2-fabric", "1.1.1+26.1.2-fabric",
                    "AD22A2910328B0FA825301335EF234A21984EC918D92F3700A6E77E0D9CEB346",
                    "449705F987342FC02D76DB0D01D4A3B484D45895D9B1B4B05E4B47D820C39259",
                    OWNER_HANDOFF_SHA256, PHYSICS_CONTRACT_REVISION, IGNITION_RUNNING),
            "26.2", new Input("1.2.0+26.2-fabric", "1.1.1+26.2-fabric",
                    "14819FE3C7613A16F9CAF9D24FB69F20CEBF89BA64140E4FE82B3DE8B945D91F",
                    "8D9BA5AF5D622F3EF71887D86DB9B9CAEEC639592FA76A44BF46DDE74A671A31",
                    OWNER_HANDOFF_SHA256, PHYSICS_CONTRACT_REVISION, IGNITION_RUNNING),
            "26.3", new Input("1.2.0+26.3-fabric", "1.1.1+26.3-fabric",
                    "06B0D23CD162F5AA9E77F12EAF303108783E2819D6AB214A7B499F6E8CDF8A90",
                    "3EC6A0A97C8E16DD34DFB90E99A68D8E92BD029FBE2F585B5596D2F7FCD74AEC",
                    OWNER_HANDOFF_SHA256, PHYSICS_CONTRACT_REVISION, IGNITION_RUNNING));

    private AutomobilityReleaseQualification() {
    }

    public static String proposedCoreVersion(String minecraft) {
        return supportedMinecraft(minecraft) ? "1.2.0+" + minecraft + "-fabric" : null;
    }

    public static String proposedMomentumVersion(String minecraft) {
        return supportedMinecraft(minecraft) ? "1.1.1+" + minecraft + "-fabric" : null;
    }

    public static boolean coreQualified(String version, String minecraft) {
        // An unsupported or null version returns false before the table is looked up.
        if (!supportedMinecraft(minecraft)) return false;
        Input input = INPUTS.get(minecraft);
        // Example: 1.2.0+26.2-fabric on 26.2 passes, while the same string on 26.3 fails the
        // version match.
        return input != null && input.valid(minecraft) && input.coreVersion.equals(version);
    }

    public static boolean momentumQualified(String version, String minecraft, String coreVersion) {
        // Core qualification comes first and proves that the table has an entry, so input below is
        // not null.
        if (!coreQualified(coreVersion, minecraft)) return false;
        Input input = INPUTS.get(minecraft);
        return input.momentumVersion.equals(version);
    }

    private static boolean supportedMinecraft(String minecraft) {
        return "26.1.2".equals(minecraft) || "26.2".equals(minecraft) || "26.3".equals(minecraft);
    }

    private record Input(String coreVersion, String momentumVersion,
            String coreJarSha256, String momentumJarSha256, String ownerHandoffSha256,
            int physicsContractRevision, int ignitionRunning) {
        /**
         * Compares the record with the derived version strings and the constants, so an entry
         * whose versions or numbers drift from them makes every check for that Minecraft version
         * fail.
         */
        private boolean valid(String minecraft) {
            return proposedCoreVersion(minecraft).equals(coreVersion)
                    && proposedMomentumVersion(minecraft).equals(momentumVersion)
                    && digest(coreJarSha256) && digest(momentumJarSha256)
                    && digest(ownerHandoffSha256)
                    && physicsContractRevision == PHYSICS_CONTRACT_REVISION
                    && ignitionRunning == IGNITION_RUNNING;
        }

        /**
         * Accepts only a 64-character uppercase hexadecimal string; lowercase or shorter values
         * fail.
         */
        private static boolean digest(String value) {
            return value != null && value.matches("[0-9A-F]{64}")
                    && !value.equals("0".repeat(64));
        }
    }
}
