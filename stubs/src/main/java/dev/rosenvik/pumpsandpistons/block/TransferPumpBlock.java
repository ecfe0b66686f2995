// Stand-in for Pumps and Pistons' TransferPumpBlock: moves fluid from its left to its right neighbour while a motor behind it drives it.
package dev.rosenvik.pumpsandpistons.block;

import dev.rosenvik.pumpsandpistons.block.entity.TransferPumpBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TransferPumpBlock extends PumpsMachineBlock {
    public TransferPumpBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TransferPumpBlockEntity(pos, state);
    }
}
