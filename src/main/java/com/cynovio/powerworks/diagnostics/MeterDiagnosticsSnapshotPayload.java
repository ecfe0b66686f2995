/*
 * Carries a meter snapshot from server to client, together with a menu id and a session UUID that
 * let the receiver match the reply to its request. The encoder writes the fields in a fixed order
 * and the decoder reads them back in exactly that order, so a change to one side must be mirrored
 * in the other. Decoded values go through the snapshot constructors, so a packet with bad keys,
 * ticks or negative readings fails with an exception instead of producing an object.
 */
package com.cynovio.powerworks.diagnostics;

import com.cynovio.powerworks.Powerworks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Correlated server-state reply; every numeric meaning is explicitly encoded. */
public record MeterDiagnosticsSnapshotPayload(
        int menu,
        UUID session,
        MeterDiagnosticsSnapshot snapshot) implements CustomPacketPayload {
    public static final Type<MeterDiagnosticsSnapshotPayload> TYPE =
            new Type<>(Powerworks.id("meter_diagnostics_v1"));

    public static final StreamCodec<FriendlyByteBuf, MeterDiagnosticsSnapshotPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                MeterDiagnosticsSnapshot snapshot = payload.snapshot();
                buffer.writeVarInt(payload.menu());
                buffer.writeUUID(payload.session());
                // The length caps passed to writeUtf equal the limits the snapshot constructor
                // enforces, so any valid snapshot fits.
                buffer.writeUtf(snapshot.blockKey(), MeterDiagnosticsSnapshot.MAX_KEY_LENGTH);
                buffer.writeUtf(snapshot.tier(), 16);
                buffer.writeInt(snapshot.x());
                buffer.writeInt(snapshot.y());
                buffer.writeInt(snapshot.z());
                buffer.writeLong(snapshot.serverTick());
                buffer.writeLong(snapshot.sampleTick());
                // The varint count lets the decoder bound the loop before reading any reading.
                buffer.writeVarInt(snapshot.readings().size());
                for (MeterDiagnosticsSnapshot.Reading reading : snapshot.readings()) {
                    buffer.writeUtf(reading.labelKey(), MeterDiagnosticsSnapshot.MAX_KEY_LENGTH);
                    buffer.writeLong(reading.value());
                    buffer.writeLong(reading.capacity());
                    buffer.writeBoolean(reading.rate());
                }
                buffer.writeUtf(snapshot.statusKey(), MeterDiagnosticsSnapshot.MAX_KEY_LENGTH);
                buffer.writeUtf(snapshot.remedyKey(), MeterDiagnosticsSnapshot.MAX_KEY_LENGTH);
            }, buffer -> {
                int menu = buffer.readVarInt();
                UUID session = buffer.readUUID();
                String block = buffer.readUtf(MeterDiagnosticsSnapshot.MAX_KEY_LENGTH);
                String tier = buffer.readUtf(16);
                int x = buffer.readInt();
                int y = buffer.readInt();
                int z = buffer.readInt();
                long serverTick = buffer.readLong();
                long sampleTick = buffer.readLong();
                int count = buffer.readVarInt();
                // Rejecting the count here stops a malformed value from sizing the list or driving
                // the loop; a count of 13 fails before any reading is consumed.
                if (count < 0 || count > MeterDiagnosticsSnapshot.MAX_READINGS) {
                    throw new IllegalArgumentException("Invalid meter readings");
                }
                List<MeterDiagnosticsSnapshot.Reading> readings = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    // Java evaluates arguments left to right, so label, value, capacity and rate
                    // are read in the order the encoder wrote them.
                    readings.add(new MeterDiagnosticsSnapshot.Reading(
                            buffer.readUtf(MeterDiagnosticsSnapshot.MAX_KEY_LENGTH),
                            buffer.readLong(), buffer.readLong(), buffer.readBoolean()));
                }
                // The status and remedy keys are the last two fields on the wire. They are read
                // inside this constructor call after the readings, status first, by the same
                // left-to-right rule.
                return new MeterDiagnosticsSnapshotPayload(menu, session,
                        new MeterDiagnosticsSnapshot(block, tier, x, y, z, serverTick, sampleTick, readings,
                                buffer.readUtf(MeterDiagnosticsSnapshot.MAX_KEY_LENGTH),
                                buffer.readUtf(MeterDiagnosticsSnapshot.MAX_KEY_LENGTH)));
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
