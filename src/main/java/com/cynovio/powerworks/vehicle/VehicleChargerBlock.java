/*
 * Central block of a multi-cell vehicle charger. Its state holds a horizontal facing and four
 * flags, and its shape and power port come from a ChargerGeometryProfile evaluated at cell (0, 0,
 * 0). It creates the charger block entity and ticks it on the server only. Clicks arrive from the
 * block's own use methods and from a global sneak-use callback. All of them go through interact,
 * which resolves the assembly's block entity and refuses incomplete assemblies before it toggles
 * export mode, handles the cable or shows the meter.
 */
package com.cynovio.powerworks.vehicle;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlock;
import com.cynovio.powerworks.energy.VoltageTier;
import com.cynovio.powerworks.item.EnergyMeterItem;

import java.util.Objects;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class VehicleChargerBlock extends PowerNodeBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty ENABLED = BlockStateProperties.ENABLED;
    /**
     * CONNECTED and RUNNING reuse the vanilla ATTACHED and POWERED properties under new names;
     * only PUBLIC is a property created here.
     */
    public static final BooleanProperty CONNECTED = BlockStateProperties.ATTACHED;
    public static final BooleanProperty RUNNING = BlockStateProperties.POWERED;
    public static final BooleanProperty PUBLIC = BooleanProperty.create("public");
    /**
     * Fixed for each block instance. It supplies the shape, the port faces and, for WALLBOX, the
     * placement facing rule.
     */
    private final ChargerGeometryProfile geometryProfile;

    public VehicleChargerBlock(BlockBehaviour.Properties properties) {
        this(properties, ChargerGeometryProfile.PEDESTAL);
    }

    public VehicleChargerBlock(BlockBehaviour.Properties properties, ChargerGeometryProfile geometryProfile) {
        super(properties, Kind.CHARGER);
        this.geometryProfile = Objects.requireNonNull(geometryProfile);
        // Every property added in createBlockStateDefinition needs a default here: facing north,
        // enabled, not running, not connected, not public.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(ENABLED, true).setValue(RUNNING, false).setValue(CONNECTED, false)
                .setValue(PUBLIC, false));
    }

    public ChargerGeometryProfile geometryProfile() {
        return geometryProfile;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // After the base placement, the rest of the assembly is handed to VehicleChargerAssembly
        // with the placer and the placed stack.
        VehicleChargerAssembly.finishPlacement(level, pos, placer, stack);
    }

    public static void registerInteractions() {
        // Fabric runs this callback before a block's own use methods, so it sees sneaking clicks
        // on charger cells even when an item is in hand.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            ItemStack held = player.getItemInHand(hand);
            // Non-sneaking players, spectators, meters and block items are passed on to normal
            // handling.
            if (player.isSpectator() || !player.isShiftKeyDown()
                    || held.getItem() instanceof EnergyMeterItem || held.getItem() instanceof BlockItem) {
                return InteractionResult.PASS;
            }
            // An empty held hand continues only for the main hand, and only when the off hand does
            // not hold a meter.
            if (held.isEmpty() && (hand != InteractionHand.MAIN_HAND || player.getOffhandItem().getItem() instanceof EnergyMeterItem)) {
                return InteractionResult.PASS;
            }
            BlockState state = level.getBlockState(hit.getBlockPos());
            if (state.getBlock() instanceof VehicleChargerBlock charger) {
                return charger.interact(state, level, hit.getBlockPos(), player, hand == InteractionHand.MAIN_HAND && held.isEmpty());
            }
            // A part cell is sent to the central block found by resolve. If no charger center is
            // found, the player gets the incomplete-assembly feedback.
            if (state.getBlock() instanceof VehicleChargerPartBlock) {
                VehicleChargerBlockEntity resolved = VehicleChargerAssembly.resolve(level, hit.getBlockPos());
                if (resolved != null && resolved.getBlockState().getBlock() instanceof VehicleChargerBlock central) {
                    return central.interact(resolved.getBlockState(), level, resolved.getBlockPos(), player,
                            hand == InteractionHand.MAIN_HAND && held.isEmpty());
                }
                return ChargerInteractionFeedback.incomplete(player);
            }
            return InteractionResult.PASS;
        });
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ENABLED, RUNNING, CONNECTED, PUBLIC);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection();
        // A wallbox faces away from the clicked wall. On a floor or ceiling click it falls back to
        // the opposite of the player's direction, so a player looking north gets a south-facing
        // box. Other profiles face the player's own direction.
        if (geometryProfile.variant() == ChargerGeometryProfile.Variant.WALLBOX) {
            facing = context.getClickedFace().getAxis().isHorizontal() ? context.getClickedFace() : facing.getOpposite();
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    // Rotation for the blocks
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    // Mirror for the blocks
    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation that the Mirror maps the current facing to.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public VoltageTier physicalPort(BlockState state, Direction side) {
        // Checks only the central cell. Side and facing are converted by enum name, so
        // ChargerGeometryProfile.Face and Facing need constants named like Direction's, or valueOf
        // throws. A port face is LV; any other face returns null.
        return geometryProfile.isPhysicalPort(new ChargerGeometryProfile.Cell(0, 0, 0),
                ChargerGeometryProfile.Face.valueOf(side.name()),
                ChargerGeometryProfile.Facing.valueOf(state.getValue(FACING).name())) ? VoltageTier.LV : null;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(geometryProfile, state, new ChargerGeometryProfile.Cell(0, 0, 0));
    }

    /** Builds the shape of one cell as the union of its collision boxes. */
    public static VoxelShape shape(ChargerGeometryProfile geometry, BlockState state, ChargerGeometryProfile.Cell cell) {
        // Starts empty and joins each profile box in turn, so a cell with no boxes has no shape.
        // Block.box takes pixel coordinates, 0 to 16 per block.
        VoxelShape shape = Shapes.empty();
        for (ChargerGeometryProfile.Box box : geometry.collisionBoxes(
                ChargerGeometryProfile.Facing.valueOf(state.getValue(FACING).name()), cell, !state.getValue(CONNECTED))) {
            shape = Shapes.or(shape, Block.box(
                    box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()));
        }
        return shape;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new VehicleChargerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client or for another entity type; on the server each tick calls
        // serverTick.
        return level.isClientSide() || type != Powerworks.CHARGER_ENTITY ? null
                : (world, pos, blockState, entity) -> {
                    if (entity instanceof VehicleChargerBlockEntity charger) charger.serverTick();
                };
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // The same pass rules as the sneak callback: meters, sneaking with a block item, and an
        // empty main hand with a meter in the off hand are all left to other handling.
        if (stack.getItem() instanceof EnergyMeterItem) return InteractionResult.PASS;
        if (player.isShiftKeyDown() && stack.getItem() instanceof BlockItem) return InteractionResult.PASS;
        if (hand == InteractionHand.MAIN_HAND && stack.isEmpty()
                && player.getOffhandItem().getItem() instanceof EnergyMeterItem) return InteractionResult.PASS;
        // emptyHand is true only for an empty main hand.
        return interact(state, level, pos, player, hand == InteractionHand.MAIN_HAND && stack.isEmpty());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        return interact(state, level, pos, player, true);
    }

    /**
     * On the client, charger stays null, so the method skips all charger logic and just returns
     * SUCCESS. On the server, a missing or incomplete assembly gives feedback instead.
     */
    public InteractionResult interact(BlockState unusedState, Level level, BlockPos pos, Player player, boolean emptyHand) {
        if (player.isSpectator()) return InteractionResult.PASS;
        VehicleChargerBlockEntity charger = level.isClientSide() ? null : VehicleChargerAssembly.resolve(level, pos);
        if (!level.isClientSide() && charger == null) return ChargerInteractionFeedback.incomplete(player);
        if (charger != null) {
            if (!VehicleChargerAssembly.complete(charger)) return ChargerInteractionFeedback.incomplete(player);
            if (player.isShiftKeyDown()) {
                // Sneaking with an empty main hand toggles between export and charge. The message
                // is sent only when setExporting returns true, and it reads the new mode. Sneaking
                // with anything else shows the meter.
                if (emptyHand && player.getMainHandItem().isEmpty()) {
                    if (player instanceof ServerPlayer serverPlayer
                            && charger.setExporting(serverPlayer, !charger.exporting())) {
                        VehicleChargerBlockEntity.message(player, charger.exporting()
                                ? "charger_mode_export" : "charger_mode_charge");
                    }
                } else charger.showMeter(player);
                return InteractionResult.SUCCESS;
            }
            if (player instanceof ServerPlayer serverPlayer && player.getMainHandItem().isEmpty()) {
                // The click disconnects when a vehicle is connected or this player already holds
                // the cable, and takes the cable otherwise. A server player holding something in
                // the main hand falls through to the meter.
                if (charger.connectedVehicleUuid() != null || player.getUUID().equals(charger.cableHolderUuid())) {
                    if (charger.disconnectCable(serverPlayer)) VehicleChargerBlockEntity.message(player, "cable_returned");
                } else charger.takeCable(serverPlayer);
                return InteractionResult.SUCCESS;
            }
            charger.showMeter(player);
        }
        return InteractionResult.SUCCESS;
    }

}
