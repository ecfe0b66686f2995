/*
 * Returns true if any one of three rules accepts a Core version and minecraft pair. Only version
 * strings are checked here; no bytes are read.
 */
package com.cynovio.powerworks.compat;

import java.util.List;

/** Accepts a Core build qualified by the native port rules, the final 26.2 rules or a pinned dev input. */
public final class IntegratedCoreQualification {
    public static final String CANDIDATE = "1.3.0-dev.8+26.2-fabric";
    /**
     * The dev input's two hashes are only shape-checked by valid() and never compared with jar
     * contents here.
     */
    private static final List<Input> OWNER_INPUTS = List.of(new Input(
            "1.3.0-dev.8+26.2-fabric", "26.2",
            "1AA7F28D5E70F03A121A45B259C217FC74090B459F32B7FBFAF8C28504B2E3BD",
            "FBFB70CCBDBC3768B7ABAA6AB67947C8DA98D0367CA3D32694DBA8E1092695CC", 4, 1));

    private IntegratedCoreQualification() {}

    /**
     * For example, ("1.3.0-dev.8+26.2-fabric", "26.2") passes through the third branch, while the
     * same version with any other minecraft fails it.
     */
    public static boolean qualified(String core, String minecraft) {
        return NativePortQualification.coreSelector(core, minecraft)
                || Final26_2Qualification.coreSelector(core, minecraft)
                || OWNER_INPUTS.stream().anyMatch(input -> input.valid()
                && input.coreVersion().equals(core) && input.minecraft().equals(minecraft));
    }

    record Input(String coreVersion, String minecraft, String coreJarSha256,
            String ownerSealSha256, int physicsRevision, int driveApi) {
        /**
         * Every field must equal these fixed values, so changing any argument in OWNER_INPUTS
         * makes this entry stop matching anything.
         */
        boolean valid() {
            return CANDIDATE.equals(coreVersion) && "26.2".equals(minecraft)
                    && digest(coreJarSha256) && digest(ownerSealSha256)
                    && physicsRevision == 4 && driveApi == 1;
        }

        private static boolean digest(String value) {
            return value != null && value.matches("[0-9A-F]{64}")
                    && !value.equals("0".repeat(64));
        }
    }
}
