/*
 * A horizontally facing heater block with ENABLED and RUNNING state properties, an HV power port
 * on its back face and a composite shape turned to match its facing. On the server, a ticker
 * forwards each tick to the heater block entity's serverTick. A plain click toggles ENABLED and
 * clears RUNNING. A sneaking click asks the block entity to show its meter. registerInteractions
 * hooks the global use-block event so that a sneaking click with an ordinary item still reaches
 * interact, because with an item in hand a sneaking player's click does not reach the block's use
 * methods.
 */
package com.cynovio.powerworks.industry;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlock;
import com.cynovio.powerworks.energy.VoltageTier;
import com.cynovio.powerworks.item.EnergyMeterItem;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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

public final class ElectricHeaterBlock extends PowerNodeBlock {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty ENABLED = BlockStateProperties.ENABLED;
    /**
     * RUNNING reuses the vanilla POWERED property and shows whether the heater did paid work on
     * its last published tick.
     */
    public static final BooleanProperty RUNNING = BlockStateProperties.POWERED;

    /**
     * Shapes for the four facings are built once, indexed by quarter turns from north.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[]{
            shape(0), shape(1), shape(2), shape(3)
    };

    public ElectricHeaterBlock(BlockBehaviour.Properties properties) {
        super(properties, Kind.HEATER);
        // New heaters face north, start enabled and are not running.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ENABLED, true)
                .setValue(RUNNING, false));
    }

    public static void registerInteractions() {
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            ItemStack held = player.getItemInHand(hand);
            // Empty hands are left to useWithoutItem, meters to the meter's own handling and block
            // items to placement, so only other held items are intercepted.
            if (player.isSpectator()
                    || !player.isShiftKeyDown()
                    || held.isEmpty()
                    || held.getItem() instanceof EnergyMeterItem
                    || held.getItem() instanceof BlockItem) {
                return InteractionResult.PASS;
            }

            BlockState state = world.getBlockState(hit.getBlockPos());
            Block targetBlock = state.getBlock();
            // For any block other than a heater, PASS lets other handlers run.
            return targetBlock instanceof ElectricHeaterBlock block
                    ? block.interact(state, world, hit.getBlockPos(), player)
                    : InteractionResult.PASS;
        });
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ENABLED, RUNNING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block takes the player's horizontal looking direction, so its back, and with it the
        // HV port, faces the player; a player looking north places a heater facing north with the
        // port on its south face.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that maps the current facing to its mirrored one.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public VoltageTier physicalPort(BlockState state, Direction face) {
        // Only the face opposite FACING offers an HV port; every other face gets null.
        return face == state.getValue(FACING).getOpposite() ? VoltageTier.HV : null;
    }

    @Override
    protected VoxelShape getShape(
            BlockState state,
            BlockGetter world,
            BlockPos pos,
            CollisionContext context
    ) {
        // North maps to 0, east to 1, south to 2 and west to 3; default covers north, because
        // FACING only holds horizontal values.
        return SHAPES[switch (state.getValue(FACING)) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        }];
    }

    /**
     * The boxes are given in 0–16 pixel units for a north-facing heater; only x and z are turned,
     * and heights stay as listed.
     */
    private static VoxelShape shape(int turns) {
        VoxelShape result = Shapes.empty();
        for (double[] box : new double[][]{
                {1.0, 0.0, 1.0, 15.0, 2.0, 15.0},
                {2.0, 2.0, 3.0, 14.0, 13.0, 14.0},
                {3.0, 13.0, 4.0, 13.0, 14.0, 13.0},
                {3.0, 3.0, 0.0, 13.0, 12.0, 3.0},
                {5.0, 5.0, 14.0, 11.0, 11.0, 16.0}
        }) {
            double x1 = box[0];
            double z1 = box[2];
            double x2 = box[3];
            double z2 = box[5];
            // Each turn rotates the box a quarter turn around the block centre.
            for (int turn = 0; turn < turns; turn++) {
                // One turn maps (x, z) to (16 − z, x); the box spanning x 3–13 and z 0–3 becomes x
                // 13–16 and z 3–13.
                double nx1 = 16.0 - z2;
                double nx2 = 16.0 - z1;
                z1 = x1;
                z2 = x2;
                x1 = nx1;
                x2 = nx2;
            }
            result = Shapes.or(result, Block.box(x1, box[1], z1, x2, box[4], z2));
        }
        return result;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new ElectricHeaterBlockEntity(position, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level world,
            BlockState state,
            BlockEntityType<T> type
    ) {
        // No ticker runs on the client or for any other block entity type.
        if (world.isClientSide() || type != Powerworks.HEATER_ENTITY) {
            return null;
        }
        return (tickWorld, pos, tickState, entity) -> {
            if (entity instanceof ElectricHeaterBlockEntity heater) {
                heater.serverTick();
            }
        };
    }

    @Override
    protected InteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level world,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        if (stack.getItem() instanceof EnergyMeterItem) {
            return InteractionResult.PASS;
        }
        // A sneaking player with a block item is left to place that block.
        if (player.isShiftKeyDown() && stack.getItem() instanceof BlockItem) {
            return InteractionResult.PASS;
        }
        // An empty main hand with a meter in the offhand passes, so the offhand meter is used
        // instead of toggling the heater.
        if (hand == InteractionHand.MAIN_HAND
                && stack.isEmpty()
                && player.getOffhandItem().getItem() instanceof EnergyMeterItem) {
            return InteractionResult.PASS;
        }
        return interact(state, world, pos, player);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level world,
            BlockPos pos,
            Player player,
            BlockHitResult hit
    ) {
        return interact(state, world, pos, player);
    }

    private InteractionResult interact(
            BlockState state,
            Level world,
            BlockPos pos,
            Player player
    ) {
        if (player.isSpectator()) {
            return InteractionResult.PASS;
        }
        // Changes happen only on the server; the client just reports SUCCESS.
        if (!world.isClientSide() && world.getBlockEntity(pos) instanceof ElectricHeaterBlockEntity heater) {
            if (player.isShiftKeyDown()) {
                heater.showMeter(player);
            } else {
                boolean enabled = !state.getValue(ENABLED);
                // RUNNING is cleared on every toggle; it comes back only when the block entity
                // publishes a later paid tick while enabled.
                world.setBlock(pos, state.setValue(ENABLED, enabled).setValue(RUNNING, false), Block.UPDATE_ALL);
                player.sendOverlayMessage(Component.translatable(
                        "message.powerworks.heater_" + (enabled ? "enabled" : "disabled")
                ));
            }
        }
        return InteractionResult.SUCCESS;
    }
}
