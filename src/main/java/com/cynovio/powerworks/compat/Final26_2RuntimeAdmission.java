/*
 * Reads installed jars through Fabric Loader, hashes them with SHA-256 and passes the results to
 * Final26_2Qualification. core() checks the automobility container's bridge classes and caches the
 * verdict. requirePumps() hashes the pumps_and_pistons jar and its embedded addon jar and checks
 * where the addon was loaded from. It throws IllegalStateException unless the final or the legacy
 * rule admits the set. On its final path requirePumps calls core(), so the Core check also runs as
 * part of the pumps check.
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

public final class Final26_2RuntimeAdmission {
    /**
     * This field and the next form a cache keyed by container identity. Both are written only
     * after a complete hash pass, so a missing file or an I/O failure is not cached and is retried
     * on the next call; synchronized keeps the pair consistent.
     */
    private static ModContainer checkedCore;
    private static boolean checkedCoreBytes;

    private Final26_2RuntimeAdmission() {}

    public static synchronized boolean core(FabricLoader loader, String version, String minecraft) {
        // A loaded "momentum" mod rejects Core before any file is read.
        if (!Final26_2Qualification.coreSelector(version, minecraft) || loader.isModLoaded("momentum")) {
            return false;
        }
        Optional<ModContainer> container = loader.getModContainer("automobility");
        // The version passed in must equal the loaded automobility version, and the minecraft
        // argument must equal the loaded "minecraft" version.
        if (container.isEmpty() || !version.equals(container.get().getMetadata().getVersion().getFriendlyString())
                || !minecraft.equals(version(loader, "minecraft"))) {
            return false;
        }
        // Compares by identity; a different container instance is hashed again.
        if (container.get() == checkedCore) return checkedCoreBytes;
        TreeMap<String, String> observed = new TreeMap<>();
        try {
            for (String name : Final26_2OwnerInputs.CORE_BRIDGES.keySet()) {
                Optional<Path> path = container.get().findPath(name);
                // Returns without caching, so a later call checks again.
                if (path.isEmpty()) return false;
                observed.put(name, hash(Files.readAllBytes(path.get())));
            }
        } catch (IOException | RuntimeException failure) {
            return false;
        }
        checkedCore = container.get();
        // Passes false because the momentum case was already rejected above.
        checkedCoreBytes = Final26_2Qualification.coreBytes(version, minecraft, false, observed);
        return checkedCoreBytes;
    }

    public static void requirePumps(FabricLoader loader) {
        String minecraft = version(loader, "minecraft");
        String parentVersion = version(loader, "pumps_and_pistons");
        String addonVersion = version(loader, "pumps_and_pistons_automobility");
        String auto = version(loader, "automobility");
        // For any other minecraft or parent version this returns without throwing, so nothing is
        // enforced.
        if (!"26.2".equals(minecraft) || !Final26_2Qualification.pumpsCandidate(parentVersion)) return;
        boolean admitted;
        try {
            ModContainer parent = loader.getModContainer("pumps_and_pistons").orElseThrow();
            Path file = physicalJar(parent);
            String parentHash = hash(Files.readAllBytes(file));
            String nestedHash;
            try (ZipFile zip = new ZipFile(file.toFile())) {
                ZipEntry entry = zip.getEntry(Final26_2Qualification.NESTED);
                // getSize() returns -1 when the size is unknown, and that case is rejected along
                // with entries over 16 MiB (16,777,216 bytes).
                if (entry == null || entry.isDirectory() || entry.getSize() < 0
                        || entry.getSize() > 16_777_216L) {
                    throw new IOException("Missing bounded exact embedded P&P module");
                }
                try (InputStream stream = zip.getInputStream(entry)) {
                    // Reads at most one byte past the limit, so an entry whose header understates
                    // its size is still caught: 16,777,217 bytes read means too large.
                    byte[] bytes = stream.readNBytes(16_777_217);
                    if (bytes.length > 16_777_216) throw new IOException("Oversized embedded P&P module");
                    nestedHash = hash(bytes);
                }
            }
            // Stays true when the addon is not loaded, since nestedOrigin is only tested for a
            // present addon.
            boolean nested = true;
            if (addonVersion != null) {
                ModOrigin origin = loader.getModContainer("pumps_and_pistons_automobility")
                        .orElseThrow().getOrigin();
                nested = origin.getKind() == ModOrigin.Kind.NESTED
                        && "pumps_and_pistons".equals(origin.getParentModId())
                        && Final26_2Qualification.NESTED.equals(origin.getParentSubLocation());
            }
            // Java groups this as (no momentum && finalPumps) || legacyPumps, so the legacy path
            // is not blocked by momentum. For example, with momentum loaded and the legacy hashes
            // present, the set is admitted if automobility is not CORE.
            admitted = !loader.isModLoaded("momentum") && Final26_2Qualification.finalPumps(minecraft, parentVersion,
                    addonVersion, parentHash, nestedHash, nested, auto, auto != null && core(loader, auto, minecraft))
                    || Final26_2Qualification.legacyPumps(minecraft, parentVersion, addonVersion,
                    parentHash, nestedHash, nested, auto);
        } catch (IOException | RuntimeException failure) {
            // Any failure counts as not admitted, including NoSuchElementException from
            // orElseThrow, and leads to the throw below.
            admitted = false;
        }
        if (!admitted) {
            throw new IllegalStateException("Powerworks requires the exact reviewed current P&P beta "
                    + "parent/embedded bytes and final Core bridge surface; same-version historical "
                    + "seals do not qualify new bytes");
        }
    }

    private static Path physicalJar(ModContainer container) throws IOException {
        // Only a PATH origin with exactly one path qualifies, so a mod assembled from several
        // paths or loaded as a nested jar is refused.
        if (container.getOrigin().getKind() != ModOrigin.Kind.PATH
                || container.getOrigin().getPaths().size() != 1) {
            throw new IOException("Final P&P requires one physical owner JAR");
        }
        Path path = container.getOrigin().getPaths().getFirst();
        // The 128 MiB (134,217,728-byte) cap is checked before requirePumps reads the whole file
        // into memory.
        if (!Files.isRegularFile(path) || !path.getFileName().toString().endsWith(".jar")
                || Files.size(path) > 134_217_728L) {
            throw new IOException("Unqualified P&P development/classpath origin");
        }
        return path;
    }

    private static String version(FabricLoader loader, String id) {
        // Returns null when the mod is not loaded; the qualification methods treat a null addon or
        // automobility version as absent.
        return loader.getModContainer(id)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse(null);
    }

    private static String hash(byte[] bytes) {
        try {
            // Uppercase hex so the result compares with the pinned values using String.equals.
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java SE platform must support SHA-256, so this branch only wraps the checked
            // exception.
            throw new IllegalStateException(impossible);
        }
    }
}
