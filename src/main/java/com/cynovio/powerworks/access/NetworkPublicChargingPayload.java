/*
 * Carries a client request to change public charging, together with the menu id, session and three
 * revisions it was made against. The codec writes and reads the ten fields in one fixed order,
 * ints and longs as var-length numbers and the network through NetworkActionPayload's optional
 * helpers. Decoding goes through the constructor, so a received request with a negative id or
 * revision throws.
 */
package com.cynovio.powerworks.access;

import com.cynovio.powerworks.Powerworks;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record NetworkPublicChargingPayload(int menu,
		UUID session,
		long aclRevision,
		long managementRevision,
		long publicRevision,
		UUID network,
		boolean enabled,
		int totalInput,
		int perOwnerInput,
		int reservePercent) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<NetworkPublicChargingPayload> TYPE =
			new CustomPacketPayload.Type<>(Powerworks.id("network_public_charging_v1"));
	public static final StreamCodec<FriendlyByteBuf, NetworkPublicChargingPayload> STREAM_CODEC =
			StreamCodec.of(NetworkPublicChargingPayload::writeRequest,NetworkPublicChargingPayload::readRequest);

	/**
	 * Negative menu ids and revisions and a null session are rejected. network may be null; the
	 * limits are checked by the policy they are turned into.
	 */
	public NetworkPublicChargingPayload {
		// Only the identifying fields are checked here. enabled and the three input figures pass
		// through even when negative.
		if(menu<0||session==null||aclRevision<0||managementRevision<0||publicRevision<0)
			throw new IllegalArgumentException("Invalid public charging request");
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static NetworkPublicChargingPayload readRequest(FriendlyByteBuf buffer){
		// The read order must mirror writeRequest.
		return new NetworkPublicChargingPayload(buffer.readVarInt(),buffer.readUUID(),buffer.readVarLong(),buffer.readVarLong(),buffer.readVarLong(),NetworkActionPayload.optional(buffer),buffer.readBoolean(),buffer.readVarInt(),buffer.readVarInt(),buffer.readVarInt());
	}

	private static void writeRequest(FriendlyByteBuf buffer,NetworkPublicChargingPayload payload){
		// Var-length ints spend fewer bytes on small values: a menu id of 5 takes one byte and 300
		// takes two.
		buffer.writeVarInt(payload.menu);
		buffer.writeUUID(payload.session);
		buffer.writeVarLong(payload.aclRevision);
		buffer.writeVarLong(payload.managementRevision);
		buffer.writeVarLong(payload.publicRevision);
		NetworkActionPayload.optional(buffer,payload.network);
		buffer.writeBoolean(payload.enabled);
		buffer.writeVarInt(payload.totalInput);
		buffer.writeVarInt(payload.perOwnerInput);
		buffer.writeVarInt(payload.reservePercent);
	}
}
