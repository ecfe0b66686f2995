/*
 * Client-to-server request carrying a request UUID, a block position and a hand. The codec writes
 * them in that order, encoding the hand as varint 0 or 1, and decoding rejects any other hand
 * code. The compact constructor rejects nulls and routes the position through checkedPosition,
 * which the snapshot payload reuses for its own position.
 */
package com.cynovio.powerworks.diagnostics;

import com.cynovio.powerworks.Powerworks;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;

/** Transient Energy Meter sample request for the block at a position. */
public record MeterHandRequestPayload(UUID request, BlockPos position,
	InteractionHand hand) implements CustomPacketPayload {
	public static final Type<MeterHandRequestPayload> TYPE = new Type<>(Powerworks.id(
		"meter_hand_request_v1"));
	public static final StreamCodec<FriendlyByteBuf, MeterHandRequestPayload> STREAM_CODEC =
		StreamCodec.of((buffer, payload) -> {
			buffer.writeUUID(payload.request);
			buffer.writeBlockPos(payload.position);
			// Any hand other than MAIN_HAND is written as 1, which decodes as OFF_HAND.
			buffer.writeVarInt(payload.hand == InteractionHand.MAIN_HAND ? 0 : 1);
		}, buffer -> {
			var request = buffer.readUUID();
			var position = buffer.readBlockPos();
			var hand = switch (buffer.readVarInt()) {
				case 0 -> InteractionHand.MAIN_HAND;
				case 1 -> InteractionHand.OFF_HAND;
				default -> throw new IllegalArgumentException("Invalid meter hand");
			};
			return new MeterHandRequestPayload(request, position, hand);
		});

	public MeterHandRequestPayload {
		Objects.requireNonNull(request);
		Objects.requireNonNull(hand);
		position = checkedPosition(position);
	}
	static BlockPos checkedPosition(BlockPos position) {
		// Makes an immutable copy, then round-trips it through the packed long form; a coordinate
		// too large to pack decodes to a different position and is rejected here rather than being
		// sent altered.
		position = Objects.requireNonNull(position).immutable();
		if (!BlockPos.of(position.asLong()).equals(position))
			throw new IllegalArgumentException("Invalid meter position");
		return position;
	}
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
