/*
 * Stores the public-charging revision, plus each network's enabled flag and remembered limits, as
 * fixed-size rows written by DataOutputStream. It reads back both this layout (version 2) and an
 * older one without the flag (version 1). Every row has a fixed length, so decode checks the exact
 * byte total against the declared count before parsing. It then rebuilds settings and effective
 * policies and hands them to PublicChargingState.restore.
 */
package com.cynovio.powerworks.access;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Bounded validated persistence for the public-charging allocation revision and independent per-network settings. */
public final class PublicChargingCodec {
    private static final int MAGIC = 0x50575043, VERSION = 2;
    /**
     * Magic, version and count ints plus the revision long: 4 + 4 + 8 + 4 = 20 bytes.
     */
    private static final int HEADER_BYTES = 20;
    private static final int V1_ROW_BYTES = 36;
    /**
     * A version 2 row is a 16-byte UUID, a 1-byte flag, two 8-byte limits and a 4-byte percent, 37
     * bytes; version 1 rows lack the flag, 36.
     */
    private static final int V2_ROW_BYTES = 37;

    private PublicChargingCodec() {
    }

    public static byte[] encode(PublicChargingState state) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PublicChargingState.Snapshot snapshot = state.snapshot();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeLong(snapshot.revision());
            out.writeInt(snapshot.settings().size());
            // Sorted by network UUID so identical state produces identical bytes.
            for (var entry : snapshot.settings().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey()).toList()) {
                java.util.UUID id = entry.getKey();
                out.writeLong(id.getMostSignificantBits());
                out.writeLong(id.getLeastSignificantBits());
                PublicChargingSettings settings = entry.getValue();
                out.writeBoolean(settings.enabled());
                PublicChargingPolicy policy = settings.remembered();
                out.writeLong(policy.totalInput());
                out.writeLong(policy.perOwnerInput());
                out.writeInt(policy.reservePercent());
            }
        }
        return bytes.toByteArray();
    }

    public static PublicChargingState decode(NetworkRegistry registry, byte[] bytes) throws IOException {
        // With at most 1,024 rows the largest accepted payload is 20 + 1,024 × 37 = 37,908 bytes.
        var maxBytes = HEADER_BYTES + 1024 * V2_ROW_BYTES;
        if (bytes == null || bytes.length < HEADER_BYTES || bytes.length > maxBytes)
            throw new IOException("Public charging payload limit");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) throw new IOException("Unsupported public charging payload");
            int version = in.readInt();
            if (version != 1 && version != 2) throw new IOException("Unsupported public charging payload");
            long revision = in.readLong();
            int count = in.readInt();
            if (count < 0 || count > 1024) throw new IOException("Public charging count limit");
            // A version 2 payload with count 3 must be exactly 20 + 3 × 37 = 131 bytes, so
            // truncated or padded input fails before any row is read.
            if (bytes.length != HEADER_BYTES + count * (version == 1 ? V1_ROW_BYTES : V2_ROW_BYTES))
                throw new IOException("Public charging payload size mismatch");
            var policies = new HashMap<java.util.UUID, PublicChargingPolicy>();
            var settings = new HashMap<java.util.UUID, PublicChargingSettings>();
            for (int i = 0; i < count; i++) {
                java.util.UUID id = new java.util.UUID(in.readLong(), in.readLong());
                // Version 1 has no flag byte to read; in version 2 any byte other than 0 or 1 is
                // rejected.
                int enabled = version == 1 ? 0 : in.readUnsignedByte();
                if (enabled > 1) throw new IOException("Invalid public charging enabled flag");
                PublicChargingPolicy policy = new PublicChargingPolicy(
                        in.readLong(), in.readLong(), in.readInt());
                // Version 1 rows go through PublicChargingSettings.legacy, so the placeholder
                // enabled value is unused for them.
                PublicChargingSettings saved = version == 1
                        ? PublicChargingSettings.legacy(policy)
                        : new PublicChargingSettings(enabled == 1, policy);
                if (settings.putIfAbsent(id, saved) != null) throw new IOException("Duplicate public charging network");
                policies.put(id, saved.effectivePolicy());
            }
            if (in.read() != -1) throw new IOException("Trailing public charging data");
            return PublicChargingState.restore(registry, new PublicChargingState.Snapshot(revision, policies, settings));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid public charging payload", invalid);
        }
    }

}
