/*
 * Maps a Minecraft version to the exact companion-mod version strings that are accepted, and
 * decides whether an installed version is one of them. Each lookup returns null for a Minecraft
 * version it does not list, and supports() treats null as no match. The four-argument supports()
 * first checks the proposed release pair from AutomobilityReleaseQualification and falls back to
 * the fixed lists only when neither side of that pair matches.
 */
package com.cynovio.powerworks.compat;

public final class MomentumCompatibility {
	private MomentumCompatibility() {
	}

	/**
	 * For 26.1.2 and 26.2 the Minecraft version is spliced into the suffix. For example, "26.2"
	 * yields "0.1.11-unofficial.10.pw1+26.2-fabric", while 26.3 uses build 11. Any other input
	 * gives null.
	 */
	public static String legacyVersion(String minecraftVersion) {
		if ("26.1.2".equals(minecraftVersion) || "26.2".equals(minecraftVersion)) return "0.1.11-unofficial.10.pw1+" + minecraftVersion + "-fabric";
		if ("26.3".equals(minecraftVersion)) return "0.1.11-unofficial.11.pw1+26.3-fabric";
		return null;
	}

	public static String sharedGuardVersion(String minecraftVersion) {
		if ("26.1.2".equals(minecraftVersion) || "26.2".equals(minecraftVersion)) return "0.1.11-unofficial.10.pw2.joint.1+" + minecraftVersion + "-fabric";
		if ("26.3".equals(minecraftVersion)) return "0.1.11-unofficial.11.pw2.joint.1+26.3-fabric";
		return null;
	}

	/**
	 * Covers 26.3 as well, unlike betaVersion. For example, "26.3" yields
	 * "1.0.0-dev.1+26.3-fabric".
	 */
	public static String independentVersion(String minecraftVersion) {
		return "26.1.2".equals(minecraftVersion) || "26.2".equals(minecraftVersion)
				|| "26.3".equals(minecraftVersion)
			? "1.0.0-dev.1+" + minecraftVersion + "-fabric" : null;
	}

	public static String independentHudVersion(String minecraftVersion) {
		return "26.1.2".equals(minecraftVersion) || "26.2".equals(minecraftVersion)
				|| "26.3".equals(minecraftVersion)
			? "1.0.0-dev.2+" + minecraftVersion + "-fabric" : null;
	}

	/**
	 * A legacy match is accepted whether or not the guard is present. The shared, independent, HUD
	 * and beta strings count only when guardPresent is true. For example, for 26.3 betaVersion is
	 * null, so only the first four lists can match.
	 */
	public static boolean supports(String version, String minecraftVersion, boolean guardPresent) {
		String legacy = legacyVersion(minecraftVersion);
		String shared = sharedGuardVersion(minecraftVersion);
		String independent = independentVersion(minecraftVersion);
		String hud = independentHudVersion(minecraftVersion);
		String beta = betaVersion(minecraftVersion);
		// && binds tighter than ||, so guardPresent gates only the parenthesised group and not the
		// legacy comparison.
		return legacy != null && legacy.equals(version)
			|| guardPresent && ((shared != null && shared.equals(version))
				|| (independent != null && independent.equals(version))
				|| (hud != null && hud.equals(version))
				|| (beta != null && beta.equals(version)));
	}

	/**
	 * If the Automobility version equals the proposed core, or the version equals the proposed
	 * Momentum release, the answer comes only from guardPresent and momentumQualified. A proposed
	 * pair that fails qualification is not rescued by the older lists.
	 */
	public static boolean supports(String version, String minecraftVersion, boolean guardPresent,
			String automobilityVersion) {
		String proposedCore = AutomobilityReleaseQualification.proposedCoreVersion(minecraftVersion);
		String proposedMomentum = proposedReleaseVersion(minecraftVersion);
		if ((proposedCore != null && proposedCore.equals(automobilityVersion))
				|| (proposedMomentum != null && proposedMomentum.equals(version))) {
			return guardPresent && AutomobilityReleaseQualification.momentumQualified(
				version, minecraftVersion, automobilityVersion);
		}
		return supports(version, minecraftVersion, guardPresent);
	}

	public static String proposedReleaseVersion(String minecraftVersion) {
		return AutomobilityReleaseQualification.proposedMomentumVersion(minecraftVersion);
	}

	/**
	 * Applies the same qualification check that the proposed-pair branch of supports() uses.
	 */
	public static boolean requiresPhysicsContract(String version, String minecraftVersion, String automobilityVersion) {
		return AutomobilityReleaseQualification.momentumQualified(
			version, minecraftVersion, automobilityVersion);
	}

	/** The brake counts as held only when raw input is held and either the brake or the physics contract applies. */
	public static boolean bridgeBrakeHeld(boolean driftBrake, boolean refreshedBridgeBrake,
			boolean physicsContract) {
		return refreshedBridgeBrake && (driftBrake || physicsContract);
	}

	/**
	 * Offered only for 26.1.2 and 26.2, so a beta version never matches for 26.3.
	 */
	public static String betaVersion(String minecraftVersion) {
		return "26.1.2".equals(minecraftVersion) || "26.2".equals(minecraftVersion)
			? "1.0.0-beta.1+" + minecraftVersion + "-fabric" : null;
	}
}
