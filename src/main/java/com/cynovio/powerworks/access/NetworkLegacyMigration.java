/*
 * Migrates unowned devices in two steps. preview scans each position of an inclusive box for power
 * node entities and sorts them into adoptable, already bound and unresolved. It keeps the
 * adoptable ones as the single pending plan, keyed by a random token and tied to its level. apply
 * takes that plan and rechecks it against game time, the registry and workspace revisions, and
 * each device's eligibility. It confirms that the plan's owner still owns the target network,
 * writes a byte backup through a temporary file, and binds the devices last. Every entry point
 * demands the level's thread, and preview and apply also demand available saved data.
 */
package com.cynovio.powerworks.access;

import com.cynovio.powerworks.block.PowerNodeBlockEntity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Operator migration of unowned legacy devices in a bounded area to a player's home network. A
 * preview records one plan with a token; apply checks that nothing changed since, writes a backup
 * of the access data and the devices, and only then binds the devices.
 */
public final class NetworkLegacyMigration {
    /**
     * The magic and the version head each backup, ahead of the three plan UUIDs, the positions and
     * the three payloads.
     */
    private static final int BACKUP_MAGIC = 0x50574d42;
    private static final int BACKUP_VERSION = 1;
    private final NetworkSavedData data;
    /**
     * Only one plan waits at a time. A second preview through this instance discards the first
     * one's token.
     */
    private Pending pending;

    public NetworkLegacyMigration(NetworkSavedData data) {
        this.data = data;
    }

    /** token is null when the area holds no device that can be migrated. */
    public record Summary(int devices, String owner, String network, int owned, int unresolved, int volume, UUID token) {}

    public record Applied(int devices, Path backup, String sha256) {}

    /** The previewed plan and the level it was made in. */
    private record Pending(LegacyMigrationPlan<PowerNodeBlockEntity> plan, ServerLevel level) {}

    /**
     * Replaces any earlier preview. Every chunk of the area must be loaded, so no device is
     * skipped unseen.
     */
    public Summary preview(CommandSourceStack source, BlockPos from, BlockPos to, ServerPlayer recipient) {
        ServerLevel level = source.getLevel();
        NetworkSavedData.requireThread(level);
        requireAvailable();
        // This is cleared before scanning, so an exception such as an unloaded chunk leaves no
        // stale plan behind.
        pending = null;
        LegacyMigrationPlan.Area area = LegacyMigrationPlan.Area.between(from.getX(), from.getY(), from.getZ(),
                to.getX(), to.getY(), to.getZ());
        List<PowerNodeBlockEntity> devices = new ArrayList<>();
        int owned = 0;
        int unresolved = 0;
        for (int x = area.minX(); x <= area.maxX(); x++) {
            for (int z = area.minZ(); z <= area.maxZ(); z++) {
                // The shift by 4 floor-divides by 16, so negative coordinates map correctly: x =
                // -1 falls in chunk -1. getChunkNow does not load chunks, so an unloaded column
                // throws instead of being passed over.
                LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
                if (chunk == null) throw new IllegalStateException("Migration area is not loaded");
                for (int y = area.minY(); y <= area.maxY(); y++) {
                    // CHECK reads an existing entity without creating one. Removed entities are
                    // skipped and counted in no tally.
                    if (!(chunk.getBlockEntity(new BlockPos(x, y, z), LevelChunk.EntityCreationType.CHECK)
                            instanceof PowerNodeBlockEntity node) || node.isRemoved()) continue;
                    // Only adoptable devices enter the plan. The others become counts only: owned
                    // when they already carry a binding, unresolved otherwise.
                    if (node.canAdoptLegacy()) devices.add(node);
                    else if (node.networkBinding() != null) owned++;
                    else unresolved++;
                }
            }
        }
        // The home lookup runs even when nothing is adoptable, so the summary can always name the
        // network.
        NetworkPolicy home = data.homeNetwork(level, recipient.getUUID());
        UUID token = null;
        if (!devices.isEmpty()) {
            // The revisions are read after the home lookup, which may have created the network.
            pending = new Pending(new LegacyMigrationPlan<>(UUID.randomUUID(), recipient.getUUID(), home.id(),
                    data.registry().revision(), data.workspace().revision(),
                    level.getGameTime() + LegacyMigrationPlan.LIFETIME, area, devices), level);
            token = pending.plan().token();
        }
        return new Summary(devices.size(), recipient.getGameProfile().name(), home.id().toString(),
                owned, unresolved, area.volume(), token);
    }

    /**
     * The preview is spent by any apply attempt. A failed backup throws IOException before any
     * device is bound.
     */
    public Applied apply(CommandSourceStack source, UUID token) throws IOException {
        ServerLevel level = source.getLevel();
        NetworkSavedData.requireThread(level);
        requireAvailable();
        Pending previewed = pending;
        // The plan is taken and cleared before any check. A wrong token, a different level or a
        // failed recheck therefore all spend it, and a new preview is needed.
        pending = null;
        if (previewed == null || !previewed.plan().token().equals(token) || previewed.level() != level)
            throw new IllegalArgumentException("Unknown migration preview");
        LegacyMigrationPlan<PowerNodeBlockEntity> plan = previewed.plan();
        // The current game time and both revisions are compared with what the preview captured,
        // and each device is re-tested with eligible.
        plan.requireCurrent(level.getGameTime(), data.registry().revision(), data.workspace().revision(),
                device -> eligible(level, device));
        NetworkPolicy network = data.registry().policy(plan.network());
        // The network is fetched again by id, because it may have been removed or passed to
        // another owner since the preview.
        if (network == null || !network.owner().equals(plan.owner()))
            throw new IllegalStateException("Migration network changed");
        // The backup is built in memory before any file is touched, so it holds the access data
        // from before binding.
        byte[] backup = backup(plan);
        Path directory = level.getServer().getWorldPath(LevelResource.ROOT).resolve("powerworks").resolve("access_backups");
        Path file = directory.resolve("migration-" + plan.token() + ".bin");
        Path partial = directory.resolve("migration-" + plan.token() + ".tmp");
        Files.createDirectories(directory);
        // Writing to .tmp and then moving means the .bin name appears only once all bytes are
        // written. REPLACE_EXISTING overwrites any file already at that name.
        Files.write(partial, backup);
        Files.move(partial, file, StandardCopyOption.REPLACE_EXISTING);
        // Nothing is rechecked between the backup and this loop, so the bound devices are exactly
        // those the backup lists.
        for (PowerNodeBlockEntity device : plan.devices()) {
            device.setNetworkBinding(new NetworkBinding(plan.network(), plan.owner()));
        }
        // The digest covers the same in-memory bytes that were written, so it can be checked
        // against the file.
        return new Applied(plan.devices().size(), file, sha256(backup));
    }

    /** Drops the pending preview, if any. */
    public void cancel(CommandSourceStack source) {
        NetworkSavedData.requireThread(source.getLevel());
        pending = null;
    }

    private void requireAvailable() {
        if (!data.available()) throw new IllegalStateException("Network access data is invalid");
    }

    /**
     * A device counts only if its chunk is still loaded, it belongs to this level, it is not
     * removed, the chunk still holds this very entity at its position (a replaced block fails),
     * and it can still adopt.
     */
    private static boolean eligible(ServerLevel level, PowerNodeBlockEntity device) {
        BlockPos pos = device.getBlockPos();
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null && device.getLevel() == level && !device.isRemoved()
                && chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK) == device
                && device.canAdoptLegacy();
    }

    /** The plan, the device positions and the three access payloads as they were before apply. */
    private byte[] backup(LegacyMigrationPlan<PowerNodeBlockEntity> plan) throws IOException {
        // Layout: int magic, int version, then token, owner and network as two longs each, an int
        // count, one packed long per position, and three length-prefixed payloads. With two
        // devices that is 8 + 48 + 4 + 16 = 76 bytes before the payloads.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(BACKUP_MAGIC);
            out.writeInt(BACKUP_VERSION);
            for (UUID id : List.of(plan.token(), plan.owner(), plan.network())) {
                out.writeLong(id.getMostSignificantBits());
                out.writeLong(id.getLeastSignificantBits());
            }
            out.writeInt(plan.devices().size());
            for (PowerNodeBlockEntity device : plan.devices()) out.writeLong(device.getBlockPos().asLong());
            for (byte[] payload : List.of(NetworkAccessCodec.encode(data.registry()),
                    NetworkWorkspaceCodec.encode(data.workspace()), PublicChargingCodec.encode(data.publicCharging()))) {
                out.writeInt(payload.length);
                out.write(payload);
            }
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] bytes) {
        try {
            // Returns lowercase hex, 64 characters for a 32-byte SHA-256 digest.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException("SHA-256 unavailable", missing);
        }
    }
}
