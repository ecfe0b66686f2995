// Stand-in for Pumps and Pistons' PumpjackBlock: pumps crude oil while a motor behind it drives it.
package dev.rosenvik.pumpsandpistons.block;

import dev.rosenvik.pumpsandpistons.block.entity.PumpjackBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PumpjackBlock extends PumpsMachineBlock {
    public PumpjackBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PumpjackBlockEntity(pos, state);
    }
}
