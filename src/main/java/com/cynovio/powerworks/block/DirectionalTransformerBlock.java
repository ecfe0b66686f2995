package com.cynovio.powerworks.block;

import com.cynovio.powerworks.energy.VoltageTier;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Step-up or step-down transformer: the FACING side is the output, every other side the input. */
public final class DirectionalTransformerBlock extends PowerNodeBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public DirectionalTransformerBlock(BlockBehaviour.Properties properties, Kind kind) {
        super(properties, kind);
        if (kind != Kind.STEP_UP && kind != Kind.STEP_DOWN)
            throw new IllegalArgumentException("Transformer kind required");
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The output points the way the placer looks, so the input faces the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public VoltageTier physicalPort(BlockState state, Direction face) {
        // The input side carries the block's tier and the output side the other one: a step-up
        // takes LV in and gives HV out.
        if (face != state.getValue(FACING)) return tier();
        return tier() == VoltageTier.LV ? VoltageTier.HV : VoltageTier.LV;
    }
}
