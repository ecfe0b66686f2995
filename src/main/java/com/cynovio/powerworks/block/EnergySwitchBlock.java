/*
 * A switch power node with an OPEN state property and an EnergySwitchBlockEntity. On the server, a
 * neighbour change marks the entity's signal as dirty. Using the block with an empty hand reaches
 * the entity on the server: sneaking opens its settings, and otherwise it toggles the master
 * switch. A refused action shows an access-denied overlay and fails. A toggle reports the
 * resulting open or closed state.
 */
package com.cynovio.powerworks.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

public final class EnergySwitchBlock extends PowerNodeBlock {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public EnergySwitchBlock(BlockBehaviour.Properties properties, Kind kind) {
        super(properties, kind);
        // Only the LV and HV switch kinds are accepted.
        if (kind != Kind.LV_SWITCH && kind != Kind.HV_SWITCH)
            throw new IllegalArgumentException("Switch kind required");
        // A new switch starts with OPEN false.
        this.registerDefaultState(this.stateDefinition.any().setValue(OPEN, false));
    }

    @Override protected void createBlockStateDefinition(
            StateDefinition.Builder<net.minecraft.world.level.block.Block,
                    net.minecraft.world.level.block.state.BlockState> builder) { builder.add(OPEN); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, net.minecraft.world.level.block.state.BlockState
            state) { return new EnergySwitchBlockEntity(pos, state); }

    @Override protected void neighborChanged(
            net.minecraft.world.level.block.state.BlockState state, Level level, BlockPos pos,
            net.minecraft.world.level.block.Block source, Orientation orientation, boolean moved) {
        // Looks up only an already loaded chunk and asks for the block entity with CHECK, so none
        // is created; if any step fails, the change is dropped. Shifting by 4 gives chunk
        // coordinates, so x = -1 maps to chunk -1.
        if (level instanceof ServerLevel server && server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4)
                instanceof net.minecraft.world.level.chunk.LevelChunk chunk && chunk.getBlockEntity(pos,
                net.minecraft.world.level.chunk.LevelChunk.EntityCreationType.CHECK)
                instanceof EnergySwitchBlockEntity node) node.markSignalDirty();
    }

    @Override protected InteractionResult useWithoutItem(
            net.minecraft.world.level.block.state.BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // With an energy meter in either hand, PASS lets the use fall through, so the switch is
        // not toggled.
        if (player.getMainHandItem().getItem() instanceof com.cynovio.powerworks.item.EnergyMeterItem ||
                player.getOffhandItem().getItem() instanceof com.cynovio.powerworks.item.EnergyMeterItem)
            return InteractionResult.PASS;
        // The client reports SUCCESS; the server alone decides whether the action is allowed.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer actor))
            return InteractionResult.FAIL;
        // Same lookup as neighborChanged; a missing chunk or entity makes the use fail.
        if (!(server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) instanceof
                net.minecraft.world.level.chunk.LevelChunk chunk) || !(chunk.getBlockEntity(pos,
                net.minecraft.world.level.chunk.LevelChunk.EntityCreationType.CHECK)
                instanceof EnergySwitchBlockEntity node)) return InteractionResult.FAIL;
        // Sneaking opens settings, otherwise the master switch toggles; each call returns whether
        // the player was allowed.
        boolean accepted = actor.isShiftKeyDown() ? node.openSettings(actor) : node.toggleMaster(actor);
        if (!accepted) {
            actor.sendOverlayMessage(Component.translatable("message.powerworks.access_denied"));
            return InteractionResult.FAIL;
        }
        // masterOpen is read after the toggle, so the message shows the new state; opening
        // settings sends no state message.
        if (!actor.isShiftKeyDown()) actor.sendOverlayMessage(Component.translatable(node.masterOpen()
                ? "message.powerworks.switch_open" : "message.powerworks.switch_closed"));
        return InteractionResult.SUCCESS;
    }
}
