/*
 * Carries the drainage selection state from server to client, either a pending preview (active) or
 * a confirmed selection. A hand-written stream codec writes the fields in a fixed order and reads
 * them back in that same order. The two nullable positions each travel behind a presence flag. The
 * compact constructor rejects a null dimension, pump or intake and stores immutable positions.
 * registerType has to run before the codec can be used for clientbound play packets.
 */
package com.cynovio.powerworks.water;

import com.cynovio.powerworks.Powerworks;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Drainage selection state sent to the client: a pending preview or a confirmed selection. */
public record DrainageSelectionPayload(
        boolean active, boolean confirmed, String dimension, BlockPos pump, BlockPos intake,
        BlockPos outlet, BlockPos first, long expires) implements CustomPacketPayload {
    public static final Type<DrainageSelectionPayload> TYPE =
            new Type<>(Powerworks.id("drainage_selection_v1"));
    /**
     * The encoder and decoder must keep the same order: active, confirmed, dimension, pump,
     * intake, flagged outlet, flagged first, expires. Moving a field on one side only shifts every
     * later read.
     */
    public static final StreamCodec<FriendlyByteBuf, DrainageSelectionPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeBoolean(value.active());
                buffer.writeBoolean(value.confirmed());
                // The dimension string is capped at 256 characters on both the write and the read
                // side.
                buffer.writeUtf(value.dimension, 256);
                buffer.writeBlockPos(value.pump());
                buffer.writeBlockPos(value.intake());
                optional(buffer, value.outlet());
                optional(buffer, value.first());
                // A variable-length long spends fewer bytes on small values, so the 0 of a cleared
                // payload takes one byte.
                buffer.writeVarLong(value.expires());
            },
            buffer -> new DrainageSelectionPayload(
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readUtf(256), buffer.readBlockPos(),
                    buffer.readBlockPos(), optional(buffer), optional(buffer), buffer.readVarLong()));

    /**
     * Any mutable BlockPos is turned into an immutable one, so later changes by the caller do not
     * alter the payload.
     */
    public DrainageSelectionPayload {
        dimension = java.util.Objects.requireNonNull(dimension);
        pump = java.util.Objects.requireNonNull(pump).immutable();
        intake = java.util.Objects.requireNonNull(intake).immutable();
        // Outlet and first are the only positions that may be null, and the optional helpers
        // encode exactly that.
        outlet = outlet == null ? null : outlet.immutable();
        first = first == null ? null : first.immutable();
    }

    /**
     * A null position costs one false byte; a present one costs a true byte plus the packed
     * position.
     */
    private static void optional(FriendlyByteBuf buffer, BlockPos position) {
        buffer.writeBoolean(position != null);
        if (position != null) buffer.writeBlockPos(position);
    }

    private static BlockPos optional(FriendlyByteBuf buffer) {
        return buffer.readBoolean() ? buffer.readBlockPos() : null;
    }

    public static void registerType() {
        PayloadTypeRegistry.clientboundPlay().register(TYPE, STREAM_CODEC);
    }

    /**
     * The constructor forbids null dimension and positions, so the cleared state uses an empty
     * string and BlockPos.ZERO with both flags false.
     */
    public static DrainageSelectionPayload cleared() {
        return new DrainageSelectionPayload(false, false, "", BlockPos.ZERO, BlockPos.ZERO, null, null, 0L);
    }

    public static DrainageSelectionPayload confirmed(
            String dimension, BlockPos pump, BlockPos intake, BlockPos outlet, long expires) {
        // A confirmed selection is never active and has no first corner.
        return new DrainageSelectionPayload(false, true, dimension, pump, intake, outlet, null, expires);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
