/*
 * Runs a fixed-size turbine block that keeps its horizontal facing and a redstone brake flag in
 * its block state, and leaves the spinning to its block entity. Placement picks the facing and the
 * starting brake. On the server, neighbour changes recompute the flag, write a new state only when
 * it flips, and then tell the block entity. The ticker is handed out only for the wind turbine
 * entity type and calls tickRotor on both sides. Rotating or mirroring changes FACING alone.
 */
package com.cynovio.powerworks.wind;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.generation.WindTurbineSize;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;

/**
 * Turbine nacelle on top of a tower; the rotor turns in front of the FACING side. A redstone
 * signal applies the brake.
 */
public final class WindTurbineBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty BRAKED = BooleanProperty.create("braked");
    /**
     * Set once in the constructor and never null; the same size applies to every placed instance
     * of this block.
     */
    private final WindTurbineSize size;

    public WindTurbineBlock(BlockBehaviour.Properties properties, WindTurbineSize size) {
        super(properties);
        this.size = Objects.requireNonNull(size);
        // NORTH and unbraked are only fallbacks, since getStateForPlacement replaces both values
        // when a player places the block.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(BRAKED, false));
    }

    public WindTurbineSize size() {
        return size;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be declared here, or setValue on FACING or BRAKED would fail for
        // this block's states.
        builder.add(FACING, BRAKED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The rotor faces the placer, and a turbine placed beside a signal starts braked.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(BRAKED, context.getLevel().getBestNeighborSignal(context.getClickedPos()) > 0);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // For example, NORTH under CLOCKWISE_90 becomes EAST; BRAKED is carried over unchanged.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation for the current facing, so FRONT_BACK turns EAST
        // into WEST through a 180 turn but leaves NORTH alone.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block source,
            Orientation orientation, boolean moved) {
        // Clients get the new BRAKED value from the server's state update, so only the server
        // decides.
        if (level.isClientSide()) return;
        // Any strength from 1 to 15 brakes; only a fully unpowered neighbourhood releases.
        boolean braked = level.getBestNeighborSignal(pos) > 0;
        // A strength change that stays above zero, such as 5 to 12, returns here, so the state is
        // not rewritten and the entity is not notified again.
        if (braked == state.getValue(BRAKED)) return;
        // UPDATE_CLIENTS sends the change to clients without a neighbour update, so this write
        // does not set off another neighborChanged pass.
        level.setBlock(pos, state.setValue(BRAKED, braked), Block.UPDATE_CLIENTS);
        // The entity drops its sample and generation as soon as the brake changes.
        if (level.getBlockEntity(pos) instanceof WindTurbineBlockEntity turbine) turbine.brakeChanged(braked);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed turbine gets its own entity; getTicker drives it, and neighborChanged
        // reports brake changes to it.
        return new WindTurbineBlockEntity(pos, state);
    }

    /**
     * The type is compared by reference with Powerworks.WIND_TURBINE_ENTITY, and any other type
     * gets a null ticker, so it never ticks.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Both sides turn the rotor; the server also drops samples that went stale.
        return type != Powerworks.WIND_TURBINE_ENTITY ? null : (world, pos, current, entity) -> {
            // The pattern match narrows the generic entity to the turbine type before the rotor is
            // advanced.
            if (entity instanceof WindTurbineBlockEntity turbine) turbine.tickRotor();
        };
    }
}
