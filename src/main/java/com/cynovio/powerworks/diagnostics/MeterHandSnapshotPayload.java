/*
 * Server-to-client reply that echoes the request UUID and adds the dimension id, position and a
 * state. Only READING carries a snapshot body. The codec writes the fields in order, then a
 * presence flag and the snapshot. Decoding rejects unknown state codes and a flag that disagrees
 * with the state, and the compact constructor repeats those rules for locally built values.
 * writeSnapshot and readSnapshot must keep the same field order.
 */
package com.cynovio.powerworks.diagnostics;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.diagnostics.MeterHandCache.State;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Untrusted display data for the actor's own selected diagnostic request. */
public record MeterHandSnapshotPayload(UUID request, String dimension, BlockPos position,
	State state, MeterDiagnosticsSnapshot snapshot) implements CustomPacketPayload {
	/**
	 * Applied when writing, when reading and in the constructor, so a dimension id longer than 256
	 * characters fails on either side.
	 */
	public static final int MAX_DIMENSION_LENGTH = 256;
	public static final Type<MeterHandSnapshotPayload> TYPE = new Type<>(Powerworks.id(
		"meter_hand_snapshot_v1"));
	public static final StreamCodec<FriendlyByteBuf, MeterHandSnapshotPayload> STREAM_CODEC =
		StreamCodec.of((buffer, payload) -> {
			buffer.writeUUID(payload.request);
			buffer.writeUtf(payload.dimension, MAX_DIMENSION_LENGTH);
			buffer.writeBlockPos(payload.position);
			buffer.writeVarInt(wireState(payload.state));
			buffer.writeBoolean(payload.snapshot != null);
			if (payload.snapshot != null) writeSnapshot(buffer, payload.snapshot);
		}, buffer -> {
			var request = buffer.readUUID();
			var dimension = buffer.readUtf(MAX_DIMENSION_LENGTH);
			var position = buffer.readBlockPos();
			var state = switch (buffer.readVarInt()) {
				case 0 -> State.READING;
				case 1 -> State.DENIED;
				case 2 -> State.UNAVAILABLE;
				default -> throw new IllegalArgumentException("Invalid meter response state");
			};
			boolean present = buffer.readBoolean();
			// Presence must match the state: READING without a body, or DENIED with one, is
			// rejected before any snapshot bytes are read.
			if (present != (state == State.READING))
				throw new IllegalArgumentException("Invalid meter response body");
			return new MeterHandSnapshotPayload(request, dimension, position, state,
				present ? readSnapshot(buffer) : null);
		});

	public MeterHandSnapshotPayload {
		Objects.requireNonNull(request);
		Objects.requireNonNull(dimension);
		position = MeterHandRequestPayload.checkedPosition(position);
		// Called only for its null and known-value checks; the code it returns is discarded.
		wireState(state);
		// The dimension must look like a namespaced id, lowercase namespace, colon, then path;
		// "minecraft:overworld" passes, while an uppercase letter or a missing colon fails.
		if (dimension.length() > MAX_DIMENSION_LENGTH || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
			throw new IllegalArgumentException("Invalid meter dimension");
		if ((state == State.READING) != (snapshot != null))
			throw new IllegalArgumentException("Only a meter reading may contain a snapshot");
	}
	private static int wireState(State state) {
		return switch (Objects.requireNonNull(state)) {
			case READING -> 0;
			case DENIED -> 1;
			case UNAVAILABLE -> 2;
			default -> throw new IllegalArgumentException("Invalid meter response state");
		};
	}
	private static void writeSnapshot(FriendlyByteBuf b, MeterDiagnosticsSnapshot value) {
		// The tier string is limited to 16 characters on both write and read.
		b.writeUtf(value.blockKey(), MeterDiagnosticsSnapshot.MAX_KEY_LENGTH); b.writeUtf(value.tier(), 16);
		b.writeInt(value.x()); b.writeInt(value.y()); b.writeInt(value.z());
		b.writeLong(value.serverTick()); b.writeLong(value.sampleTick());
		// The reading count precedes the readings so the reader knows how many fixed-order entries
		// follow.
		b.writeVarInt(value.readings().size());
		for (var reading : value.readings()) {
			b.writeUtf(reading.labelKey(), MeterDiagnosticsSnapshot.MAX_KEY_LENGTH); b.writeLong(reading.value());
			b.writeLong(reading.capacity()); b.writeBoolean(reading.rate());
		}
		b.writeUtf(value.statusKey(), MeterDiagnosticsSnapshot.MAX_KEY_LENGTH); b.writeUtf(value.remedyKey(), MeterDiagnosticsSnapshot.MAX_KEY_LENGTH);
	}
	private static MeterDiagnosticsSnapshot readSnapshot(FriendlyByteBuf b) {
		var blockKey = b.readUtf(MeterDiagnosticsSnapshot.MAX_KEY_LENGTH); var tier = b.readUtf(16); var x = b.readInt();
		var y = b.readInt(); var z = b.readInt(); var serverTick = b.readLong();
		var sampleTick = b.readLong(); int count = b.readVarInt();
		// The count is bounded before the list is sized, so a hostile varint cannot force a huge
		// allocation.
		if (count < 0 || count > MeterDiagnosticsSnapshot.MAX_READINGS)
			throw new IllegalArgumentException("Invalid meter readings");
		var readings = new ArrayList<MeterDiagnosticsSnapshot.Reading>(count);
		// Each reading is read as label, value, capacity and rate flag, matching writeSnapshot;
		// Java evaluates the arguments left to right, so the byte order holds.
		for (int index = 0; index < count; index++) readings.add(new MeterDiagnosticsSnapshot.Reading(
			b.readUtf(MeterDiagnosticsSnapshot.MAX_KEY_LENGTH), b.readLong(), b.readLong(), b.readBoolean()));
		// The status and remedy keys are read last, after the readings, in the order they were
		// written.
		return new MeterDiagnosticsSnapshot(blockKey, tier, x, y, z, serverTick, sampleTick, readings,
			b.readUtf(MeterDiagnosticsSnapshot.MAX_KEY_LENGTH), b.readUtf(MeterDiagnosticsSnapshot.MAX_KEY_LENGTH));
	}
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
