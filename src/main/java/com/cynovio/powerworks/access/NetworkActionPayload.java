/*
 * The client's request for one NetworkAccessMenu action. It carries the menu id, session and the
 * two revisions the client last saw, so the server can reject stale or foreign requests, plus an
 * action, an optional target and a text field.
 */
package com.cynovio.powerworks.access;

import com.cynovio.powerworks.Powerworks;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record NetworkActionPayload(int menu,
		UUID session,
		long aclRevision,
		long managementRevision,
		Action action,
		UUID target,
		String text,
		boolean enabled) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<NetworkActionPayload> TYPE =
			new CustomPacketPayload.Type<>(Powerworks.id("network_action_v1"));
	public static final StreamCodec<FriendlyByteBuf, NetworkActionPayload> STREAM_CODEC =
			StreamCodec.of(NetworkActionPayload::writeRequest,NetworkActionPayload::readRequest);

	public enum Action { SELECT, CREATE, RENAME, DEFAULT, INVITE, ACCEPT, DECLINE, CANCEL, REVOKE, VIEW, OPERATE, ASSIGN }

	/**
	 * Decoding also runs this check, so a malformed packet fails while it is being read. The text
	 * is limited to 64 characters in both places.
	 */
	public NetworkActionPayload {
		if(menu<0||session==null||action==null||text==null||text.length()>64||aclRevision<0||managementRevision<0)
			throw new IllegalArgumentException("Invalid network action");
	}

	/**
	 * Writes a presence boolean, followed by the UUID only when the value is present.
	 */
	static void optional(FriendlyByteBuf buffer,UUID value){buffer.writeBoolean(value!=null);if(value!=null)buffer.writeUUID(value);}
	static UUID optional(FriendlyByteBuf buffer){return buffer.readBoolean()?buffer.readUUID():null;}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static NetworkActionPayload readRequest(FriendlyByteBuf buffer){
		// Reads fields in exactly the order writeRequest writes them. The target is the only field
		// that can be null.
		return new NetworkActionPayload(buffer.readVarInt(),buffer.readUUID(),buffer.readVarLong(),buffer.readVarLong(),buffer.readEnum(Action.class),optional(buffer),buffer.readUtf(64),buffer.readBoolean());
	}

	private static void writeRequest(FriendlyByteBuf buffer,NetworkActionPayload payload){
		buffer.writeVarInt(payload.menu);
		buffer.writeUUID(payload.session);
		buffer.writeVarLong(payload.aclRevision);
		buffer.writeVarLong(payload.managementRevision);
		buffer.writeEnum(payload.action);
		optional(buffer,payload.target);
		buffer.writeUtf(payload.text,64);
		buffer.writeBoolean(payload.enabled);
	}
}
