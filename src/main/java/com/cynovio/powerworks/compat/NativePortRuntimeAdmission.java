/*
 * Hashes the actually loaded automobility and pumps_and_pistons files with SHA-256 and passes the
 * results to NativePortQualification. Verdicts are cached per container instance in static fields
 * that only the synchronized methods touch. core() reports a boolean, while requirePumps() throws
 * on rejection. requirePumps() calls core() to decide whether the core is ready, so pumps
 * admission depends on core admission.
 */
package com.cynovio.powerworks.compat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class NativePortRuntimeAdmission {
	/**
	 * Holds the container last hashed and its verdict. A different container instance forces a
	 * fresh check.
	 */
	private static ModContainer checkedCore;
	private static ModContainer checkedPumps;
	private static boolean coreAccepted;
	private static boolean pumpsAccepted;

	private NativePortRuntimeAdmission() {
	}

	/**
	 * Cheap checks run first: the static selector, no Momentum mod loaded, the container present,
	 * and loader-reported versions equal to the requested ones. Only then are bridge resources
	 * hashed.
	 */
	public static synchronized boolean core(FabricLoader loader, String selectedVersion,
			String minecraftVersion) {
		if (!NativePortQualification.coreSelector(selectedVersion, minecraftVersion)) return false;
		if (loader.isModLoaded("momentum")) return false;
		Optional<ModContainer> container = loader.getModContainer("automobility");
		if (container.isEmpty()) return false;
		if (!selectedVersion.equals(version(loader, "automobility"))
				|| !minecraftVersion.equals(version(loader, "minecraft"))) return false;
		// Compares by identity and returns the cached verdict even when it was false.
		if (checkedCore == container.get()) return coreAccepted;
		TreeMap<String, String> hashes = new TreeMap<>();
		try {
			for (String path : NativePortQualification.coreBridges(minecraftVersion).keySet()) {
				Optional<Path> resource = container.get().findPath(path);
				// Rejects anything over 4 MiB (4,194,304 bytes). This early return, like the catch
				// below, leaves the cache untouched, so a later call checks again.
				if (resource.isEmpty() || Files.size(resource.get()) > 4L * 1024L * 1024L) return false;
				hashes.put(path, hash(Files.readAllBytes(resource.get())));
			}
		} catch (IOException | RuntimeException failure) {
			return false;
		}
		checkedCore = container.get();
		// Passes false for separate Momentum because the isModLoaded("momentum") check above has
		// already returned in that case.
		coreAccepted = NativePortQualification.coreBytes(minecraftVersion,
			selectedVersion, false, hashes);
		return coreAccepted;
	}

	/**
	 * Returns silently for a non-target Minecraft or when pumps_and_pistons is absent. It throws
	 * if the static row is invalid or if the cached verdict for this same container was a
	 * rejection.
	 */
	public static synchronized void requirePumps(FabricLoader loader) {
		String minecraft = version(loader, "minecraft");
		if (!NativePortQualification.target(minecraft)) return;
		Optional<ModContainer> parent = loader.getModContainer("pumps_and_pistons");
		if (parent.isEmpty()) return;
		if (!NativePortQualification.pumpsBound(minecraft)) throw rejected();
		if (checkedPumps == parent.get()) {
			if (!pumpsAccepted) throw rejected();
			return;
		}
		boolean accepted = false;
		try {
			String parentVersion = version(loader, "pumps_and_pistons");
			String addonVersion = version(loader, "pumps_and_pistons_automobility");
			String coreVersion = version(loader, "automobility");
			String path = NativePortQualification.nestedPath(minecraft);
			Path jar = physicalJar(parent.get());
			String parentHash = hash(Files.readAllBytes(jar));
			String nestedHash;
			try (ZipFile zip = new ZipFile(jar.toFile())) {
				ZipEntry entry = zip.getEntry(path);
				// The declared entry size is checked first, and the read is capped at 16 MiB plus
				// one byte. Getting 16,777,217 bytes back proves the stream is larger than its
				// header claimed.
				if (entry == null || entry.isDirectory() || entry.getSize() < 0L
						|| entry.getSize() > 16L * 1024L * 1024L) throw new IOException(
							"Missing bounded native P&P member");
				try (InputStream input = zip.getInputStream(entry)) {
					byte[] bytes = input.readNBytes(16 * 1024 * 1024 + 1);
					if (bytes.length > 16 * 1024 * 1024) throw new IOException("Oversized P&P member");
					nestedHash = hash(bytes);
				}
			}
			// Stays true when the addon is not loaded, matching pumpsBytes, which accepts a null
			// addon version.
			boolean nestedMetadata = true;
			if (addonVersion != null) {
				ModOrigin origin = loader.getModContainer("pumps_and_pistons_automobility").orElseThrow()
					.getOrigin();
				// The addon must be nested directly in pumps_and_pistons at exactly the expected
				// nested path.
				nestedMetadata = origin.getKind() == ModOrigin.Kind.NESTED
					&& "pumps_and_pistons".equals(origin.getParentModId())
					&& path.equals(origin.getParentSubLocation());
			}
			// core() runs only when automobility is loaded, and it may hash the core bridge
			// classes as a side effect.
			accepted = NativePortQualification.pumpsBytes(minecraft, parentVersion, addonVersion,
				parentHash, nestedHash, nestedMetadata, coreVersion,
				coreVersion != null && core(loader, coreVersion, minecraft), loader.isModLoaded("momentum"));
		} catch (IOException | RuntimeException failure) {
			accepted = false;
		}
		// Unlike core(), the verdict is cached after failures as well, so a rejected container
		// throws again without rehashing.
		checkedPumps = parent.get();
		pumpsAccepted = accepted;
		if (!accepted) throw rejected();
	}

	private static IllegalStateException rejected() {
		return new IllegalStateException("Powerworks native port requires its actual target Core/P&P "
			+ "owner bytes; old1.2 or26.2 seals cannot qualify this port");
	}

	/**
	 * Rejects nested or multi-path origins and any file that is not a regular .jar of at most 128
	 * MiB.
	 */
	private static Path physicalJar(ModContainer container) throws IOException {
		if (container.getOrigin().getKind() != ModOrigin.Kind.PATH
				|| container.getOrigin().getPaths().size() != 1) {
			throw new IOException("Expected one physical native P&P JAR");
		}
		Path path = container.getOrigin().getPaths().iterator().next();
		if (!Files.isRegularFile(path) || !path.getFileName().toString().endsWith(".jar")
				|| Files.size(path) > 128L * 1024L * 1024L) throw new IOException("Unqualified P&P origin");
		return path;
	}

	/**
	 * Returns null when the mod is not loaded. Callers rely on this to mean absent.
	 */
	private static String version(FabricLoader loader, String modId) {
		return loader.getModContainer(modId).map(container ->
			container.getMetadata().getVersion().getFriendlyString()).orElse(null);
	}

	/**
	 * Uppercase hex output matches the pattern NativePortQualification.digest requires. SHA-256 is
	 * mandatory in every Java platform, so the catch is not expected to run.
	 */
	private static String hash(byte[] bytes) {
		try {
			return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}
}
