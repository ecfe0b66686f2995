/*
 * Static qualification for the native port, covering only Minecraft 26.1.2 and 26.3. Owner rows
 * are looked up by Minecraft version in NativePortOwnerInputs. validCore and validPumps check a
 * row on its own. The coreBytes and pumpsBytes methods additionally compare hashes measured at
 * runtime against that row. Every hash must be 64 uppercase hex characters.
 */
package com.cynovio.powerworks.compat;

import java.util.Map;

public final class NativePortQualification {
	private NativePortQualification() {
	}

	/**
	 * 26.2 is deliberately absent, so every method here returns false, null or an empty map for
	 * it.
	 */
	public static boolean target(String minecraftVersion) {
		return "26.1.2".equals(minecraftVersion) || "26.3".equals(minecraftVersion);
	}

	/**
	 * For example, "26.3" yields "1.3.1+26.3-fabric".
	 */
	public static String coreVersion(String minecraftVersion) {
		return target(minecraftVersion) ? "1.3.1+" + minecraftVersion + "-fabric" : null;
	}

	public static String pumpsVersion(String minecraftVersion) {
		return target(minecraftVersion) ? "1.11.1+" + minecraftVersion : null;
	}

	/**
	 * For example, 26.1.2 yields META-INF/jars/pumps-and-pistons-automobility-1.11.1+26.1.2.jar.
	 * The row's nestedPath and the runtime nested-origin check must both equal this string.
	 */
	public static String nestedPath(String minecraftVersion) {
		return target(minecraftVersion)
			? "META-INF/jars/pumps-and-pistons-automobility-" + pumpsVersion(minecraftVersion)
				+ ".jar" : null;
	}

	public static boolean coreSelector(String version, String minecraftVersion) {
		return target(minecraftVersion) && validCore(
			NativePortOwnerInputs.CORE.get(minecraftVersion), minecraftVersion, version);
	}

	/**
	 * Gives an empty map for a non-target version or a missing row. A caller iterating its keys
	 * then hashes nothing, and validCore later fails because the key set must equal
	 * REQUIRED_CORE_CLASSES.
	 */
	public static Map<String, String> coreBridges(String minecraftVersion) {
		CoreInput row = target(minecraftVersion) ? NativePortOwnerInputs.CORE.get(minecraftVersion) : null;
		return row == null ? Map.of() : row.bridges();
	}

	public static boolean coreBytes(String minecraftVersion, String actualVersion,
			boolean separateMomentumPresent, Map<String, String> bridgeHashes) {
		return target(minecraftVersion) && coreBytes(NativePortOwnerInputs.CORE.get(minecraftVersion),
			minecraftVersion, actualVersion, separateMomentumPresent, bridgeHashes);
	}

	/**
	 * Rejects when a separate Momentum is present. The measured hashes are compared with
	 * Map.equals, so a missing, extra or differing class entry all fail.
	 */
	static boolean coreBytes(CoreInput row, String minecraftVersion, String actualVersion,
			boolean separateMomentumPresent, Map<String, String> bridgeHashes) {
		return !separateMomentumPresent && validCore(row, minecraftVersion, actualVersion)
			&& row.bridges().equals(bridgeHashes);
	}

	/**
	 * target() is checked first, so coreVersion() cannot be null here. The row must name the same
	 * Minecraft and core version, carry valid digests, not use the one excluded seal, declare the
	 * exact API numbers, and list exactly the required core classes, each with a valid digest.
	 */
	static boolean validCore(CoreInput row, String minecraftVersion, String actualVersion) {
		return target(minecraftVersion) && row != null && minecraftVersion.equals(row.minecraft())
			&& coreVersion(minecraftVersion).equals(actualVersion) && actualVersion.equals(row.version())
			&& digest(row.jarHash()) && digest(row.ownerSeal())
			&& !"5430EDA97D240E6C096BAB1102253BB8157E2532552E2D03EC17FBD47B777942"
				.equals(row.ownerSeal())
			&& row.physicsRevision() == 4 && row.driveApi() == 1
			&& row.garageApi() == 1 && row.engineApi() == 2
			&& NativePortOwnerInputs.REQUIRED_CORE_CLASSES.equals(row.bridges().keySet())
			&& row.bridges().values().stream().allMatch(NativePortQualification::digest);
	}

	public static boolean pumpsBytes(String minecraftVersion, String parentVersion,
			String addonVersion, String parentHash, String nestedHash, boolean nestedResource,
			String coreVersion, boolean coreReady, boolean separateMomentumPresent) {
		return target(minecraftVersion) && pumpsBytes(NativePortOwnerInputs.PUMPS.get(minecraftVersion),
			minecraftVersion, parentVersion, addonVersion, parentHash, nestedHash, nestedResource,
			coreVersion, coreReady, separateMomentumPresent);
	}

	/** Purely static selector provenance; runtime parent/nested JAR bytes must still be checked. */
	public static boolean pumpsBound(String minecraftVersion) {
		return target(minecraftVersion) && validPumps(
			NativePortOwnerInputs.PUMPS.get(minecraftVersion), minecraftVersion);
	}

	/**
	 * The parent version must be the expected pumps version, and a present addon must carry the
	 * same version. When a core version is given, it must be the expected one and ready, and the
	 * addon must then be present: with a null addonVersion, parentVersion.equals(addonVersion) is
	 * false.
	 */
	static boolean pumpsBytes(PumpsInput row, String minecraftVersion, String parentVersion,
			String addonVersion, String parentHash, String nestedHash, boolean nestedResource,
			String coreVersion, boolean coreReady, boolean separateMomentumPresent) {
		return validPumps(row, minecraftVersion)
			&& !separateMomentumPresent && pumpsVersion(minecraftVersion).equals(parentVersion)
			&& (addonVersion == null || parentVersion.equals(addonVersion)) && nestedResource
			&& row.parentHash().equals(parentHash) && row.addonHash().equals(nestedHash)
			&& (coreVersion == null || coreVersion(minecraftVersion).equals(coreVersion)
				&& coreReady && parentVersion.equals(addonVersion));
	}

	/**
	 * Refuses any row that reuses the 26.2 parent hash, nested hash or seal, so 26.2 owner inputs
	 * cannot qualify a target version.
	 */
	static boolean validPumps(PumpsInput row, String minecraftVersion) {
		return target(minecraftVersion) && row != null && minecraftVersion.equals(row.minecraft())
			&& pumpsVersion(minecraftVersion).equals(row.version())
			&& nestedPath(minecraftVersion).equals(row.nestedPath()) && row.engineApi() == 2
			&& digest(row.parentHash()) && digest(row.addonHash()) && digest(row.ownerSeal())
			&& !Final26_2OwnerInputs.PUMPS.parentHash().equals(row.parentHash())
			&& !Final26_2OwnerInputs.PUMPS.nestedHash().equals(row.addonHash())
			&& !Final26_2OwnerInputs.PUMPS.ownerSeal().equals(row.ownerSeal());
	}

	/**
	 * Lowercase hex or any other length fails the pattern. The string of 64 zeros is also refused.
	 */
	static boolean digest(String value) {
		return value != null && value.matches("[A-F0-9]{64}") && !value.equals("0".repeat(64));
	}

	record CoreInput(String minecraft, String version, String jarHash, String ownerSeal,
			Map<String, String> bridges, int physicsRevision, int driveApi,
			int garageApi, int engineApi) {
		/**
		 * Map.copyOf stores an unmodifiable copy and throws NullPointerException for a null map or
		 * null entries.
		 */
		CoreInput {
			bridges = Map.copyOf(bridges);
		}
	}

	record PumpsInput(String minecraft, String version, String parentHash,
			String addonHash, String ownerSeal, String nestedPath, int engineApi) {
	}
}
