/*
 * Qualifies the unified Pumps candidate against a single owner row for Minecraft 26.2, in which
 * core and addon are both the candidate version and four digest fields must each pass the digest
 * format check. supportsCore looks for a valid row matching the Minecraft and core versions.
 * supportsPair also pins the addon to the candidate and to the core. supportsLoadedPair adds the
 * Automobility check from IntegratedCoreQualification.
 */
package com.cynovio.powerworks.compat;

import java.util.List;

/** Owner-sealed inputs for the unified Pumps candidate pair. */
public final class PumpsUnifiedPairQualification {
    public static final String CANDIDATE = "1.11.0-dev.unified.2+26.2";

    private static final List<Input> OWNER_INPUTS = List.of(
            new Input("26.2", CANDIDATE, CANDIDATE,
                    "0417B1AEBEAD0A75C57792B0CBEC84C9DD91068DE346954DF81886C1455F3AFC",
                    "BE31D339BD10280676040D15EFCF797115046A5C858510E73E19C5CC372FFDFE",
                    "9D6A3BFBBCDF247BB2A119184D82662BB6A2D04B514E46E965A61C941CC03B13",
                    "BCAFCADDDBE5C72D693A097F43C5158B7CE7118C16DC254989DF19545038A225"));

    private PumpsUnifiedPairQualification() {
    }

    public static boolean candidate(String version) {
        return CANDIDATE.equals(version);
    }

    public static boolean supportsCore(String minecraft, String core) {
        // A row that fails valid() is skipped, so a malformed digest makes every query return
        // false rather than throw.
        return OWNER_INPUTS.stream().anyMatch(row -> row.valid()
                && row.minecraft.equals(minecraft) && row.core.equals(core));
    }

    public static boolean supportsPair(String minecraft, String addon, String core) {
        // supportsCore runs first, so a null core returns false before core.equals is reached.
        return supportsCore(minecraft, core) && CANDIDATE.equals(addon) && core.equals(addon);
    }

    /** The pair must match and the loaded Automobility version must also qualify. */
    public static boolean supportsLoadedPair(
            String minecraft,
            String addon,
            String core,
            String automobility
    ) {
        return supportsPair(minecraft, addon, core)
                && IntegratedCoreQualification.qualified(automobility, minecraft);
    }

    record Input(String minecraft, String core, String addon, String coreJarSha256,
                 String embeddedAddonSha256, String ownerSealSha256, String apiReviewSha256) {
        /**
         * This is re-checked on every query rather than in a constructor, so an invalid row is
         * excluded instead of failing class loading.
         */
        boolean valid() {
            return "26.2".equals(minecraft) && CANDIDATE.equals(core) && CANDIDATE.equals(addon)
                    && digest(coreJarSha256) && digest(embeddedAddonSha256)
                    && digest(ownerSealSha256) && digest(apiReviewSha256);
        }

        private static boolean digest(String value) {
            return value != null && value.matches("[A-F0-9]{64}")
                    && !value.equals("0".repeat(64));
        }
    }
}
