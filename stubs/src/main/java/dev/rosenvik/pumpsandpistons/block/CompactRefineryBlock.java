// Stand-in for Pumps and Pistons' CompactRefineryBlock: refines crude into gasoline and diesel while a heater behind it heats it.
package dev.rosenvik.pumpsandpistons.block;

import dev.rosenvik.pumpsandpistons.block.entity.CompactRefineryBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CompactRefineryBlock extends PumpsMachineBlock {
    public CompactRefineryBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CompactRefineryBlockEntity(pos, state);
    }
}
