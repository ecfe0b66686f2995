/*
 * Carries a pending hose selection from server to client: pump position, chosen port, expiry and
 * an optional area given by two corners. A hand-written codec writes the fields in a fixed order,
 * with the area behind one presence flag. The compact constructor requires a dimension, port and
 * pump, and requires both area corners or neither, storing positions as immutable. registerType
 * registers the codec for clientbound play packets, and cleared builds the inactive state.
 */
package com.cynovio.powerworks.water;

import com.cynovio.powerworks.Powerworks;

import java.util.Objects;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Pending hose selection sent to the client: pump, port and an optional area. */
public record WaterHoseSelectionPayload(
        boolean active, String dimension, BlockPos pump, WaterHoses.Port port,
        long expires, BlockPos areaMin, BlockPos areaMax) implements CustomPacketPayload {
    public static final Type<WaterHoseSelectionPayload> TYPE =
            new Type<>(Powerworks.id("water_hose_selection_v1"));
    /**
     * Field order on both sides: active, dimension, pump, port, expires, area flag, then min and
     * max. The port travels as its enum position, so both sides need the same Port constants in
     * the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, WaterHoseSelectionPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeBoolean(value.active());
                buffer.writeUtf(value.dimension, 256);
                buffer.writeBlockPos(value.pump());
                buffer.writeEnum(value.port());
                buffer.writeVarLong(value.expires());
                // One flag covers both corners, which works only because the constructor
                // guarantees they are present together.
                buffer.writeBoolean(value.areaMin() != null);
                if (value.areaMin() != null) {
                    buffer.writeBlockPos(value.areaMin());
                    buffer.writeBlockPos(value.areaMax());
                }
            },
            buffer -> {
                boolean active = buffer.readBoolean();
                String dimension = buffer.readUtf(256);
                BlockPos pump = buffer.readBlockPos();
                WaterHoses.Port next = buffer.readEnum(WaterHoses.Port.class);
                long expires = buffer.readVarLong();
                boolean hasArea = buffer.readBoolean();
                // Java evaluates arguments left to right, so areaMin is read before areaMax,
                // matching the write order.
                return new WaterHoseSelectionPayload(active, dimension, pump, next, expires,
                        hasArea ? buffer.readBlockPos() : null,
                        hasArea ? buffer.readBlockPos() : null);
            });

    public WaterHoseSelectionPayload {
        dimension = Objects.requireNonNull(dimension);
        port = Objects.requireNonNull(port);
        pump = Objects.requireNonNull(pump).immutable();
        // Rejects one corner without the other; otherwise the encoder would write a true flag and
        // then fail on a null max.
        if ((areaMin == null) != (areaMax == null)) throw new IllegalArgumentException("Incomplete area bounds");
        areaMin = areaMin == null ? null : areaMin.immutable();
        areaMax = areaMax == null ? null : areaMax.immutable();
    }

    public static void registerType() {
        PayloadTypeRegistry.clientboundPlay().register(TYPE, STREAM_CODEC);
    }

    /**
     * INLET fills the port because the constructor rejects a null port; the empty dimension and
     * zero pump follow the same rule.
     */
    public static WaterHoseSelectionPayload cleared() {
        return new WaterHoseSelectionPayload(
                false, "", BlockPos.ZERO, WaterHoses.Port.INLET, 0L, null, null);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
