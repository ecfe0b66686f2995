/*
 * Lets a player pick a water pump and then two water blocks that bound the area the pump drains,
 * keeping each player's progress in a static server-side map keyed by UUID. Tapping a loaded pump
 * starts a selection. Later taps trace through loaded chunks only, looking for a water source or
 * waterlogged block. The first accepted hit becomes the first endpoint. The second is passed with
 * it to DrainageSurfaceSelection.inspect, and the resulting bounds go to the pump through
 * configureArea after height, border, permission and outlet checks. Every selection change is
 * mirrored to the client through DrainageSelectionPayload, and an end-of-tick hook drops
 * selections that are offline, stale or expired.
 */
package com.cynovio.powerworks.water;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Item that selects a pump and the water area it drains; selections are kept on the server. */
public final class DrainagePlannerItem extends Item {
    /**
     * 1200 ticks, one minute at 20 ticks per second; expires is set to started plus this, and
     * choosing the first endpoint restarts the window.
     */
    private static final long LIFETIME_TICKS = 20L * 60L;
    /**
     * At most one selection per player; plan refuses new pump selections once 128 entries exist.
     */
    private static final Map<UUID, Selection> SELECTIONS = new HashMap<>();
    /**
     * Consulted on every client-side planner use; the default lets every tap succeed.
     */
    private static Predicate<InteractionHand> clientTapGate = hand -> true;

    public DrainagePlannerItem(Properties properties) {
        super(properties);
    }

    /**
     * Drops every selection without sending clear payloads to the players.
     */
    public static void clearSelections() {
        SELECTIONS.clear();
    }

    /** Sets the predicate that decides whether a client-side tap goes through. */
    public static void setClientTapGate(Predicate<InteractionHand> gate) {
        clientTapGate = Objects.requireNonNull(gate);
    }

    public static void registerInteractions() {
        DrainageSelectionPayload.registerType();
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> SELECTIONS.remove(handler.player.getUUID()));
        // Each tick removes an entry when its player is offline, or when current returns null
        // because the selection expired, belongs to another dimension than the player's current
        // level, or its pump was removed, replaced or had its intake or outlet moved. Only the
        // stale case sends the player a cleared payload, since an offline player cannot receive
        // one.
        ServerTickEvents.END_SERVER_TICK.register(server -> SELECTIONS.entrySet().removeIf(entry -> {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) return true;
            ServerLevel level = player.level();
            WaterPumpBlockEntity current = current(level, entry.getValue());
            if (current == null) {
                send(player, null);
                return true;
            }
            return false;
        }));
        UseItemCallback.EVENT.register((player, level, hand) -> {
            // Acts only client-side; server-side empty-space taps are handled by use.
            if (!level.isClientSide() || !(player.getItemInHand(hand).getItem() instanceof DrainagePlannerItem)) {
                return InteractionResult.PASS;
            }
            // Client-side taps into empty space pass through the tap gate.
            return clientTapGate.test(hand) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        });
        // Routes every block tap made with a planner, on either side, through plan with blockTap
        // true.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (!(player.getItemInHand(hand).getItem() instanceof DrainagePlannerItem)) {
                return InteractionResult.PASS;
            }
            return plan(new UseOnContext(player, hand, hit));
        });
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return plan(context);
    }

    /** Sneak-use in empty space cancels the current selection. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player.isSpectator() || !(player.getItemInHand(hand).getItem() instanceof DrainagePlannerItem)) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            return clientTapGate.test(hand) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide()) {
                cancel(player);
                message(player, "cancelled");
            }
            return InteractionResult.SUCCESS;
        }
        return plan(new UseOnContext(player, hand, BlockHitResult.miss(
                player.getEyePosition(), player.getDirection(), player.blockPosition())), false);
    }

    private static InteractionResult plan(UseOnContext context) {
        return plan(context, true);
    }

    /**
     * blockTap true means the clicked position may be a pump and the click location aims the
     * trace. Every planner tap, whether accepted or refused, returns SUCCESS server-side, so the
     * use is consumed and the player sees an overlay message.
     */
    private static InteractionResult plan(UseOnContext context, boolean blockTap) {
        Player player = context.getPlayer();
        if (player == null || player.isSpectator()
                || !(context.getItemInHand().getItem() instanceof DrainagePlannerItem)) {
            return InteractionResult.PASS;
        }
        if (context.getLevel().isClientSide()) {
            return clientTapGate.test(context.getHand()) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
        ServerLevel level = (ServerLevel) context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!player.mayBuild()) {
            message(player, "denied");
            return InteractionResult.SUCCESS;
        }
        long now = level.getGameTime();
        WaterPumpBlockEntity clicked = blockTap ? loadedPump(level, pos) : null;
        if (clicked != null) {
            if (!reachable(player, context.getClickLocation()) || !level.mayInteract(player, pos)) {
                message(player, "denied");
                return InteractionResult.SUCCESS;
            }
            // Any earlier selection is dropped before either branch, so sneak-tapping a pump
            // clears both the pump's area and the player's pending selection.
            SELECTIONS.remove(player.getUUID());
            if (player.isShiftKeyDown()) {
                clicked.clearArea();
                send(player, null);
                message(player, "cleared");
            } else {
                if (clicked.isTankHose(WaterHoses.Port.INLET)) {
                    send(player, null);
                    player.sendOverlayMessage(Component.translatable(
                            "message.powerworks.water_hose.tank_area_inlet"));
                    return InteractionResult.SUCCESS;
                }
                // Checked after this player's own entry was removed, so only other players'
                // selections count toward the 128.
                if (SELECTIONS.size() >= 128) {
                    message(player, "busy");
                    return InteractionResult.SUCCESS;
                }
                // Copies the intake and outlet positions and keeps only a weak reference to the
                // pump. current later compares against these, so moving a hose or replacing the
                // pump makes the selection stale.
                Selection next = new Selection(level.dimension(), pos.immutable(), new WeakReference<>(clicked),
                        clicked.intakePos().immutable(), clicked.outletPos() == null ? null : clicked.outletPos().immutable(),
                        null, now, now + LIFETIME_TICKS);
                SELECTIONS.put(player.getUUID(), next);
                send(player, next);
                message(player, "pump");
            }
            return InteractionResult.SUCCESS;
        }
        if (player.isShiftKeyDown()) {
            cancel(player);
            message(player, "cancelled");
            return InteractionResult.SUCCESS;
        }
        Selection selected = SELECTIONS.get(player.getUUID());
        if (selected == null) {
            send(player, null);
            message(player, "select_pump");
            return InteractionResult.SUCCESS;
        }
        WaterPumpBlockEntity pump = current(level, selected);
        // Also re-checks the player's permission at the pump, because it may have changed since
        // the pump was chosen.
        if (pump == null || !level.mayInteract(player, selected.pump)) {
            cancel(player);
            message(player, "stale");
            return InteractionResult.SUCCESS;
        }

        // Tracing through LoadedRay never loads chunks; if any lookup meets an unloaded chunk, the
        // tap is reported as unloaded even when the trace hit something.
        LoadedRay ray = new LoadedRay(level);
        Vec3 eye = player.getEyePosition();
        Vec3 direction = player.getViewVector(1.0F);
        if (blockTap) {
            if (!reachable(player, context.getClickLocation())) {
                message(player, "denied");
                return InteractionResult.SUCCESS;
            }
            // Aim the ray at the clicked point instead of the view direction.
            Vec3 aimed = context.getClickLocation().subtract(eye);
            // A click location at the eye would give a zero vector that cannot be normalized.
            if (aimed.lengthSqr() < 1.0E-8) {
                message(player, "water");
                return InteractionResult.SUCCESS;
            }
            direction = aimed.normalize();
        }
        // SOURCE_ONLY makes the trace stop on water source blocks, and the ray length is the
        // player's block interaction range.
        BlockHitResult hit = ray.clip(new ClipContext(eye, eye.add(direction.scale(player.blockInteractionRange())),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));
        if (ray.cold) {
            message(player, "unloaded");
            return InteractionResult.SUCCESS;
        }
        if (hit.getType() != HitResult.Type.BLOCK) {
            message(player, "water");
            return InteractionResult.SUCCESS;
        }
        pos = hit.getBlockPos();
        BoundedDrainageJob.Cell cell = classify(level, pos);
        // Only source and waterlogged cells can be endpoints, and the hit point is checked against
        // reach again, because the trace length does not include the 0.05 tolerance.
        if ((cell != BoundedDrainageJob.Cell.SOURCE && cell != BoundedDrainageJob.Cell.WATERLOGGED)
                || !reachable(player, hit.getLocation())) {
            message(player, "water");
            return InteractionResult.SUCCESS;
        }
        if (!level.getWorldBorder().isWithinBounds(pos) || !level.mayInteract(player, pos)) {
            message(player, "denied");
            return InteractionResult.SUCCESS;
        }

        BoundedDrainageJob.Point point = point(pos);
        if (selected.first == null) {
            // distSqr above 256 means farther than 16 blocks from the intake: 17 blocks along x
            // gives 289 and is refused.
            if (pos.distSqr(pump.intakePos()) > 256.0) {
                intakeOutside(player, pump);
                return InteractionResult.SUCCESS;
            }
            // Inspect immediately, but persist only a well-formed first endpoint.
            DrainageSurfaceSelection.Preview column = DrainageSurfaceSelection.inspect(point, point,
                    point(pump.intakePos()), value -> classify(level, block(value)));
            // A one-point preview that fails only because the intake is outside is still stored;
            // the full check at the second endpoint reports that case.
            if (!column.valid() && column.status() != DrainageSurfaceSelection.Status.INTAKE_OUTSIDE) {
                message(player, reason(column.status()));
                return InteractionResult.SUCCESS;
            }
            // Creating a new Selection resets started and expires to the current tick.
            Selection next = new Selection(selected.dimension, selected.pump, selected.instance, selected.intake,
                    selected.outlet, point, now, now + LIFETIME_TICKS);
            SELECTIONS.put(player.getUUID(), next);
            send(player, next);
            message(player, "first", point.x(), point.y(), point.z());
            return InteractionResult.SUCCESS;
        }

        // inspect, the bounds methods, configureArea or the world height check below may throw
        // IllegalArgumentException; all of these end in the "invalid" message.
        try {
            DrainageSurfaceSelection.Preview preview = DrainageSurfaceSelection.inspect(selected.first, point,
                    point(pump.intakePos()), value -> classify(level, block(value)));
            if (!preview.valid()) {
                if (preview.status() == DrainageSurfaceSelection.Status.INTAKE_OUTSIDE) {
                    intakeOutside(player, pump);
                } else {
                    message(player, reason(preview.status()));
                }
                return InteractionResult.SUCCESS;
            }
            BoundedDrainageJob.Bounds bounds = preview.bounds();
            // The area must lie within world height, and every block in it must be inside
            // the world border and modifiable by the player.
            if (bounds.min().y() < level.getMinY() || bounds.max().y() > level.getMaxY()) {
                throw new IllegalArgumentException("world height");
            }
            // Visits every block in the bounds and stops at the first one that is outside the
            // world border or that the player may not modify.
            for (BlockPos permissionPos : BlockPos.betweenClosed(block(bounds.min()), block(bounds.max()))) {
                if (!level.getWorldBorder().isWithinBounds(permissionPos) || !level.mayInteract(player, permissionPos)) {
                    message(player, "denied");
                    return InteractionResult.SUCCESS;
                }
            }
            if (pump.outletPos() != null && bounds.contains(point(pump.outletPos()))) {
                message(player, "outlet_inside");
                return InteractionResult.SUCCESS;
            }
            pump.configureArea(bounds);
            // The selection ends once the pump is configured; the confirmed payload carries a tick
            // value 100 ticks ahead of now.
            SELECTIONS.remove(player.getUUID());
            sendPayload(player, DrainageSelectionPayload.confirmed(level.dimension().identifier().toString(),
                    selected.pump, selected.intake, selected.outlet, now + 100L));
            message(player, "ready", bounds.width(), bounds.height(), bounds.depth(), bounds.volume());
        } catch (IllegalArgumentException error) {
            message(player, "invalid");
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * first stays null until a first endpoint is chosen; started and expires are game-time ticks.
     */
    private record Selection(ResourceKey<Level> dimension, BlockPos pump,
                             WeakReference<WaterPumpBlockEntity> instance, BlockPos intake,
                             BlockPos outlet, BoundedDrainageJob.Point first, long started, long expires) {
    }

    private static WaterPumpBlockEntity loadedPump(ServerLevel level, BlockPos pos) {
        // getChunkNow never loads a chunk, and CHECK does not create a missing block entity.
        // Shifting by 4 gives the chunk coordinate: x = 17 gives 1 and x = -1 gives -1.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null && chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK)
                instanceof WaterPumpBlockEntity pump && !pump.isRemoved() ? pump : null;
    }

    private static WaterPumpBlockEntity current(ServerLevel level, Selection selected) {
        long now = level.getGameTime();
        // now < started also rejects a selection when game time has moved back below its start.
        if (!selected.dimension.equals(level.dimension()) || now < selected.started || now >= selected.expires) {
            return null;
        }
        WaterPumpBlockEntity pump = loadedPump(level, selected.pump);
        // A cleared weak reference yields null, which never equals a live pump, so a reloaded pump
        // at the same spot ends the selection.
        return pump == selected.instance.get() && pump != null && pump.intakePos().equals(selected.intake)
                && Objects.equals(pump.outletPos(), selected.outlet) ? pump : null;
    }

    private static boolean reachable(Player player, Vec3 hit) {
        // Rejects NaN or infinite click coordinates, then compares squared distance with squared
        // reach.
        return Double.isFinite(hit.x) && Double.isFinite(hit.y) && Double.isFinite(hit.z)
                && player.getEyePosition().distanceToSqr(hit) <= reach(player) * reach(player);
    }

    private static double reach(Player player) {
        // Interaction range plus a small tolerance.
        return player.blockInteractionRange() + 0.05;
    }

    private static String reason(DrainageSurfaceSelection.Status status) {
        return switch (status) {
            case ENDPOINT_NOT_WATER -> "water";
            case TOO_WIDE -> "too_wide";
            case TOO_DEEP -> "too_deep";
            case UNLOADED -> "unloaded";
            case INTAKE_OUTSIDE -> "intake_outside";
            // reason is only called for previews that are not valid, so VALID reaching here is
            // reported as "invalid".
            case VALID -> "invalid";
        };
    }

    private static void intakeOutside(Player player, WaterPumpBlockEntity pump) {
        BlockPos intake = pump.intakePos();
        // Without an inlet hose the pump's own intake is named; otherwise the message also gets
        // 16, matching the square root of the 256 distSqr limit.
        if (pump.hose(WaterHoses.Port.INLET) == null) {
            message(player, "intake_direct_outside", intake.getX(), intake.getY(), intake.getZ());
        } else {
            message(player, "intake_outside_position", intake.getX(), intake.getY(),
                    intake.getZ(), 16);
        }
    }

    /** Block view that reads only loaded chunks and records when a lookup hits an unloaded one. */
    private static final class LoadedRay implements BlockGetter {
        private final ServerLevel level;
        /**
         * Starts false and is never reset, so each trace needs a fresh LoadedRay.
         */
        boolean cold;

        LoadedRay(ServerLevel level) {
            this.level = level;
        }

        private LevelChunk chunk(BlockPos pos) {
            // Positions outside world height return null without setting cold, so a ray leaving
            // the height range is not reported as unloaded.
            if (pos.getY() < level.getMinY() || pos.getY() > level.getMaxY()) return null;
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) cold = true;
            return chunk;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            LevelChunk chunk = chunk(pos);
            // Unloaded and out-of-height positions read as air, so the ray passes through them.
            return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            LevelChunk chunk = chunk(pos);
            return chunk == null ? Fluids.EMPTY.defaultFluidState() : chunk.getFluidState(pos);
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            LevelChunk chunk = chunk(pos);
            return chunk == null ? null : chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
        }

        @Override
        public int getHeight() {
            return level.getHeight();
        }

        @Override
        public int getMinY() {
            return level.getMinY();
        }
    }

    private static BoundedDrainageJob.Cell classify(ServerLevel level, BlockPos pos) {
        // Outside world height counts as SOLID, and an unloaded chunk as UNLOADED, without loading
        // it.
        if (pos.getY() < level.getMinY() || pos.getY() > level.getMaxY()) {
            return BoundedDrainageJob.Cell.SOLID;
        }
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) return BoundedDrainageJob.Cell.UNLOADED;
        BlockState state = chunk.getBlockState(pos);
        // Water blocks are checked first and split into SOURCE and FLOWING; any other block
        // holding water fluid, such as a waterlogged block, is WATERLOGGED.
        if (state.is(Blocks.WATER)) {
            return state.getFluidState().isSource() ? BoundedDrainageJob.Cell.SOURCE : BoundedDrainageJob.Cell.FLOWING;
        }
        if (state.getFluidState().is(FluidTags.WATER)) return BoundedDrainageJob.Cell.WATERLOGGED;
        return state.isAir() ? BoundedDrainageJob.Cell.AIR : BoundedDrainageJob.Cell.SOLID;
    }

    private static void cancel(Player player) {
        SELECTIONS.remove(player.getUUID());
        send(player, null);
    }

    private static void send(Player player, Selection selected) {
        // A null selection sends the cleared payload; otherwise the first endpoint is sent as a
        // BlockPos, or null before one is chosen.
        sendPayload(player, selected == null ? DrainageSelectionPayload.cleared()
                : new DrainageSelectionPayload(true, false, selected.dimension.identifier().toString(),
                selected.pump, selected.intake, selected.outlet, selected.first == null ? null : block(selected.first),
                selected.expires));
    }

    private static void sendPayload(Player player, DrainageSelectionPayload payload) {
        // The payload is skipped for a non-server player, a player without a connection, or a
        // client that cannot receive this payload type.
        if (player instanceof ServerPlayer serverPlayer && serverPlayer.connection != null
                && ServerPlayNetworking.canSend(serverPlayer, DrainageSelectionPayload.TYPE)) {
            ServerPlayNetworking.send(serverPlayer, payload);
        }
    }

    private static BoundedDrainageJob.Point point(BlockPos pos) {
        return new BoundedDrainageJob.Point(pos.getX(), pos.getY(), pos.getZ());
    }

    private static BlockPos block(BoundedDrainageJob.Point point) {
        return new BlockPos(point.x(), point.y(), point.z());
    }

    private static void message(Player player, String key, Object... values) {
        player.sendOverlayMessage(Component.translatable("message.powerworks.drainage_planner." + key, values));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay,
                                Consumer<Component> builder, TooltipFlag type) {
        super.appendHoverText(stack, context, tooltipDisplay, builder, type);
        // Adds four gray lines after the default tooltip, each a translation key under
        // tooltip.powerworks.drainage_planner.
        for (String line : new String[] {"select", "bounds", "clear", "power"}) {
            builder.accept(Component.translatable("tooltip.powerworks.drainage_planner." + line)
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
