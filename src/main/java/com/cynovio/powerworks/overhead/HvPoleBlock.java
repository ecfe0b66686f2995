package com.cynovio.powerworks.overhead;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** HV pole top that holds overhead wires; it has its own entity type apart from the energy nodes. */
public final class HvPoleBlock extends PowerNodeBlock {
    public HvPoleBlock(BlockBehaviour.Properties properties) {
        super(properties, Kind.HV_POLE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HvPoleBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks, and only for the pole's own entity type.
        return level.isClientSide() || type != Powerworks.HV_POLE_ENTITY ? null
                : (world, pos, current, entity) -> {
                    if (entity instanceof HvPoleBlockEntity pole) pole.serverTick();
                };
    }
}
