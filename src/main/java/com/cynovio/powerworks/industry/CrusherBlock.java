/*
 * Defines a crusher block that keeps a horizontal facing, gives it a multi-box outline, ticks its
 * block entity on the server and opens that entity's menu when used. Placement, rotation and
 * mirroring change only FACING. getShape reads FACING to pick one of four outlines that shape
 * precomputes when the class loads. Use with an energy meter passes the interaction on; all other
 * use goes through open.
 */
package com.cynovio.powerworks.industry;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.item.EnergyMeterItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Horizontally facing crusher that opens its menu when used. */
public final class CrusherBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The index is the number of quarter turns applied to the north-facing boxes.
     */
    private static final VoxelShape[] SHAPES = {shape(0), shape(1), shape(2), shape(3)};

    public CrusherBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FACING becomes the direction the placing player is looking, not its opposite.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is expressed as the rotation that maps the current facing to its mirrored one,
        // so only rotate is needed.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // EAST, SOUTH and WEST take 1, 2 and 3 turns, which matches the clockwise turn in shape.
        // NORTH, and any other value, uses the unturned outline.
        return SHAPES[switch (state.getValue(FACING)) {
            case SOUTH -> 2;
            case WEST -> 3;
            case EAST -> 1;
            default -> 0;
        }];
    }

    /** Builds the outline turned by the given number of quarter turns about the vertical axis. */
    private static VoxelShape shape(int turns) {
        VoxelShape shape = Shapes.empty();
        // Each row holds minX, minY, minZ, maxX, maxY, maxZ in pixels for the north-facing layout.
        for (double[] box : new double[][] {
                {1, 0, 1, 15, 3, 15}, {1, 3, 1, 15, 9, 15}, {5, 5, 15, 11, 11, 16},
                {0, 5, 7, 1, 9, 11}, {15, 5, 5, 16, 8, 11}, {2, 9, 2, 4, 11, 14},
                {12, 9, 2, 14, 11, 14}, {4, 9, 2, 12, 11, 4}, {4, 9, 12, 12, 11, 14},
                {1, 11, 1, 15, 14, 3}, {1, 11, 13, 15, 14, 15}, {1, 11, 3, 3, 14, 13},
                {13, 11, 3, 15, 14, 13}, {0, 14, 0, 16, 16, 2}, {0, 14, 14, 16, 16, 16},
                {0, 14, 2, 2, 16, 14}, {14, 14, 2, 16, 16, 14}, {4, 9, 4, 7, 13, 12},
                {9, 9, 4, 12, 13, 12}
        }) {
            double minX = box[0];
            double minZ = box[2];
            double maxX = box[3];
            double maxZ = box[5];
            // Each pass maps (x, z) to (16 − z, x), which keeps min below max, and height is never
            // touched. For the row {5, 5, 15, 11, 11, 16}, one turn gives x 0 to 1 and z 5 to 11.
            // That moves the part from the +z side to the x = 0 side, opposite an east facing.
            for (int i = 0; i < turns; i++) {
                double newMinX = 16 - maxZ;
                double newMaxX = 16 - minZ;
                minZ = minX;
                maxZ = maxX;
                minX = newMinX;
                maxX = newMaxX;
            }
            // Shapes.or unions the boxes, so their order does not change the outline.
            shape = Shapes.or(shape, Block.box(minX, box[1], minZ, maxX, box[4], maxZ));
        }
        return shape;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new CrusherBlockEntity(position, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type
    ) {
        // No ticker runs on the client or for another entity type, and the instanceof check skips
        // any entity that is not a crusher.
        return level.isClientSide() || type != Powerworks.CRUSHER_ENTITY ? null
                : (world, position, blockState, entity) -> {
                    if (entity instanceof CrusherBlockEntity crusher) crusher.serverTick();
                };
    }

    @Override
    protected InteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level, BlockPos position, Player player,
            InteractionHand hand, BlockHitResult hit
    ) {
        // PASS skips the menu so the interaction can go on to other handling, such as the held
        // item's own use.
        if (stack.getItem() instanceof EnergyMeterItem) return InteractionResult.PASS;
        // An empty main hand with the meter in the offhand also passes, but any other main-hand
        // item still opens the menu.
        if (hand == InteractionHand.MAIN_HAND && stack.isEmpty()
                && player.getOffhandItem().getItem() instanceof EnergyMeterItem) {
            return InteractionResult.PASS;
        }
        return open(level, position, player);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit
    ) {
        return open(level, position, player);
    }

    private InteractionResult open(Level level, BlockPos position, Player player) {
        // Only the server opens the menu, and only when the position holds a crusher entity.
        if (!level.isClientSide() && level.getBlockEntity(position) instanceof CrusherBlockEntity crusher) {
            player.openMenu(crusher);
        }
        // SUCCESS is returned on both sides even when nothing opened, so the use is consumed
        // either way.
        return InteractionResult.SUCCESS;
    }
}
