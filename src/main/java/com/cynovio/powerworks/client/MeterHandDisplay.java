/*
 * Each client tick finds the supported block entity the local player is aiming at while holding
 * the meter, hands that target to a shared MeterHandCache, and sends a request through the
 * registered sender when the cache reports one is due. receive and view both resolve the target
 * again first. receive also discards replies for another dimension or position. All state is
 * static, and joining or leaving a connection clears the target, the tick counter and the cache,
 * though not the sender.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.diagnostics.MeterDiagnosticsSnapshot;
import com.cynovio.powerworks.diagnostics.MeterHandCache;
import com.cynovio.powerworks.industry.CrusherBlockEntity;
import com.cynovio.powerworks.vehicle.VehicleChargerPartBlockEntity;
import com.cynovio.powerworks.wind.WindTurbineBlockEntity;

import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Client-side requests and cache for the readings shown on a held Energy Meter. */
public final class MeterHandDisplay {
    /**
     * No requests are sent until an implementation has been set through setRequestSender.
     */
    @FunctionalInterface
    public interface RequestSender {
        void send(UUID requestId, BlockPos position, InteractionHand hand);
    }

    private static final MeterHandCache CACHE = new MeterHandCache();
    private static RequestSender requestSender;
    private static Target target;
    private static long ticks;

    private MeterHandDisplay() {
    }

    public static void init() {
        MeterHandModel.init();
        ClientTickEvents.END_CLIENT_TICK.register(MeterHandDisplay::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clearConnection());
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> clearConnection());
    }

    public static void setRequestSender(RequestSender sender) {
        // A null sender is rejected immediately.
        requestSender = Objects.requireNonNull(sender);
    }

    private static void clearConnection() {
        target = null;
        ticks = 0;
        CACHE.disconnect();
    }

    /** Looks up the block entity only in an already loaded chunk; never loads one. */
    private static BlockEntity loaded(ClientLevel level, BlockPos position) {
        // Shifting by 4 converts block coordinates to chunk coordinates; passing false asks for an
        // existing chunk only.
        LevelChunk chunk = level.getChunkSource().getChunk(position.getX() >> 4,
                position.getZ() >> 4, ChunkStatus.FULL, false);
        return chunk == null ? null : chunk.getBlockEntity(position, LevelChunk.EntityCreationType.CHECK);
    }

    private static Target aimed(Minecraft client) {
        LocalPlayer player = client.player;
        ClientLevel level = client.level;
        // No target when there is no player or level, when WorkshopGuideNavigation.current is
        // non-null, when the player is dead or spectating, outside first person, or not looking at
        // a block.
        if (player == null || level == null || WorkshopGuideNavigation.current(client) != null
                || !player.isAlive() || player.isSpectator()
                || !client.options.getCameraType().isFirstPerson()
                || !(client.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        // The main hand takes precedence over the off hand.
        InteractionHand hand = player.getMainHandItem().is(Powerworks.ENERGY_METER)
                ? InteractionHand.MAIN_HAND
                : player.getOffhandItem().is(Powerworks.ENERGY_METER) ? InteractionHand.OFF_HAND : null;
        if (hand == null) return null;
        // Only targets within the clamped interaction range are accepted.
        double trustedRange = Math.clamp(player.blockInteractionRange(), 0.0D, 8.0D) + 0.05D;
        if (!Double.isFinite(player.blockInteractionRange())
                || player.getEyePosition().distanceToSqr(hit.getLocation()) > trustedRange * trustedRange) {
            return null;
        }
        BlockPos position = hit.getBlockPos();
        if (!level.getWorldBorder().isWithinBounds(position)) return null;
        BlockEntity instance = loaded(level, position);
        // Only these four block entity types produce a target.
        if (instance == null || instance.isRemoved() || !(instance instanceof PowerNodeBlockEntity
                || instance instanceof CrusherBlockEntity
                || instance instanceof WindTurbineBlockEntity
                || instance instanceof VehicleChargerPartBlockEntity)) {
            return null;
        }
        // The dimension id is kept as a string so replies can be matched against it in receive.
        return new Target(level, player, level.dimension().identifier().toString(), position.immutable(),
                instance, hand);
    }

    private static void attend(Minecraft client) {
        Target next = aimed(client);
        // The cache is updated even with a null target, so it sees when the player looks away.
        CACHE.select(next);
        target = next;
    }

    private static void tick(Minecraft client) {
        // Before the counter would overflow, the whole connection state is reset so that ticks
        // restarts from 0.
        if (ticks == Long.MAX_VALUE) clearConnection();
        ticks++;
        attend(client);
        if (target != null && requestSender != null && CACHE.requestDue(ticks)) {
            requestSender.send(CACHE.request(), target.position(), target.hand());
        }
    }

    public static void receive(UUID request, String dimension, BlockPos position,
                               MeterHandCache.State state, MeterDiagnosticsSnapshot snapshot) {
        // Re-check the current target so replies for a block no longer aimed at are dropped.
        attend(Minecraft.getInstance());
        if (target == null || !target.dimension().equals(dimension) || !target.position().equals(position)) {
            return;
        }
        CACHE.receive(request, state, snapshot, ticks);
    }

    static MeterHandCache.View view() {
        attend(Minecraft.getInstance());
        return CACHE.view(ticks);
    }

    private record Target(ClientLevel world, Object player, String dimension, BlockPos position,
                          BlockEntity instance, InteractionHand hand) {
    }
}
