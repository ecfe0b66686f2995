/*
 * Battery bank block whose front faces the player who placed it, with an LV port on its rear face
 * while ENABLED. On the server it delegates ticking to its block entity and derives comparator
 * output from it. Every interaction route ends in interact(): a Fabric use callback for sneaking,
 * useItemOn and useWithoutItem. These routes let energy meters and block items act on their own.
 * interact checks network permission first: VIEW for a sneak-use, which opens the bank's menu, and
 * OPERATE for a plain use, which toggles the bank.
 */
package com.cynovio.powerworks.bank;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.access.NetworkAccessService;
import com.cynovio.powerworks.access.NetworkPermission;
import com.cynovio.powerworks.block.PowerNodeBlock;
import com.cynovio.powerworks.energy.VoltageTier;
import com.cynovio.powerworks.item.EnergyMeterItem;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

/** Battery bank block with a ticking block entity and a single LV port on its rear face. */
public final class BatteryBankBlock extends PowerNodeBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty ENABLED = BlockStateProperties.ENABLED;
    /**
     * Extra state property beside FACING and ENABLED; it starts false in the default state.
     */
    public static final BooleanProperty READY = BooleanProperty.create("ready");

    public BatteryBankBlock(BlockBehaviour.Properties properties) {
        super(properties, Kind.BATTERY_BANK);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(ENABLED, true).setValue(READY, false));
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) { return true; }
    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos position, Direction side) {
        // Reads only on the server and only from a bank that BatteryBankService returns as loaded.
        // The bank's block state must match the queried state, so a mismatched entity yields 0.
        return level instanceof ServerLevel serverLevel
                && BatteryBankService.loaded(serverLevel, position)
                        instanceof BatteryBankBlockEntity bank
                && bank.getBlockState() == state ? bank.analogOutputSignal() : 0;
    }

    /** Sneak-use on a bank interacts with it unless an energy meter or a block item is involved. */
    public static void registerInteractions() {
        // Vanilla skips a block's use handlers while a sneaking player holds an item, so this
        // callback gives sneak-use its route to interact().
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            ItemStack held = player.getItemInHand(hand);
            // A non-sneaking player is handled by the regular use methods. A meter or block item
            // in the hand is left to its own use, so sneak-placing against a bank still works.
            if (!player.isShiftKeyDown() || player.isSpectator() || held.getItem() instanceof EnergyMeterItem
                    || held.getItem() instanceof BlockItem) return InteractionResult.PASS;
            ItemStack other = player.getItemInHand(hand == InteractionHand.MAIN_HAND
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            // If this hand is empty and the other hand holds a block item or meter, the click is
            // left to that other hand. For example, sneaking with an empty main hand and a block
            // in the off hand places the block.
            if (held.isEmpty() && (other.getItem() instanceof BlockItem
                    || other.getItem() instanceof EnergyMeterItem)) return InteractionResult.PASS;
            BlockState state = level.getBlockState(hit.getBlockPos());
            // Clicks on any other block pass untouched.
            return state.getBlock() instanceof BatteryBankBlock bank
                    ? bank.interact(level, hit.getBlockPos(), player) : InteractionResult.PASS;
        });
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ENABLED, READY);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placer and the port faces away. For example, a player looking north
        // gets FACING south, with the port on the north face.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring reuses rotate, with the rotation the mirror gives for the current facing.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new BatteryBankBlockEntity(position, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, and neither does any other entity type sharing this block.
        if (level.isClientSide() || type != Powerworks.BATTERY_BANK_ENTITY) return null;
        return (world, position, current, entity) -> {
            if (entity instanceof BatteryBankBlockEntity bank) bank.serverTick();
        };
    }

    @Override
    public void setPlacedBy(Level level, BlockPos position, BlockState state,
            LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, position, state, placer, stack);
        if (level instanceof ServerLevel serverLevel
                && serverLevel.getBlockEntity(position) instanceof BatteryBankBlockEntity bank) {
            // Runs on every server-side placement; the rebuild below happens only for a player
            // placer.
            bank.initializePlaced();
            if (placer instanceof ServerPlayer player) bank.rebuild(player);
        }
    }

    @Override
    public VoltageTier physicalPort(BlockState state, Direction face) {
        // A disabled bank exposes no port on any face; an enabled one exposes LV only on the face
        // opposite FACING.
        return state.getValue(ENABLED) && face == state.getValue(FACING).getOpposite()
                ? VoltageTier.LV : null;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos position, Player player, InteractionHand hand, BlockHitResult hit) {
        // Meters and block items keep their own use behaviour on this block.
        if (stack.getItem() instanceof EnergyMeterItem || stack.getItem() instanceof BlockItem)
            return InteractionResult.PASS;
        // An empty main hand with a meter in the off hand defers the click to the meter.
        if (hand == InteractionHand.MAIN_HAND && stack.isEmpty()
                && player.getOffhandItem().getItem() instanceof EnergyMeterItem)
            return InteractionResult.PASS;
        return interact(level, position, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
            Player player, BlockHitResult hit) {
        // Leave the click to an energy meter held in the off hand.
        if (player.getOffhandItem().getItem() instanceof EnergyMeterItem)
            return InteractionResult.PASS;
        return interact(level, position, player);
    }

    private InteractionResult interact(Level level, BlockPos position, Player player) {
        // Spectators never reach the permission check or the bank.
        if (player.isSpectator()) return InteractionResult.PASS;
        // On the client, or when no bank entity exists, nothing is done but SUCCESS is still
        // returned below.
        if (level instanceof ServerLevel serverLevel
                && player instanceof ServerPlayer actor
                && serverLevel.getBlockEntity(position) instanceof BatteryBankBlockEntity bank) {
            // A sneak only needs VIEW because it only opens the menu, while toggling needs
            // OPERATE.
            NetworkPermission required = player.isShiftKeyDown()
                    ? NetworkPermission.VIEW : NetworkPermission.OPERATE;
            if (!NetworkAccessService.permits(serverLevel, bank, actor.getUUID(), required))
                return InteractionResult.FAIL;
            if (player.isShiftKeyDown()) actor.openMenu(bank);
            else bank.toggle(actor);
        }
        return InteractionResult.SUCCESS;
    }
}
