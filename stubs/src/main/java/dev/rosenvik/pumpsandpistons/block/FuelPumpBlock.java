// Stand-in for Pumps and Pistons' FuelPumpBlock: dispenses stored fuel.
package dev.rosenvik.pumpsandpistons.block;

import dev.rosenvik.pumpsandpistons.block.entity.FuelPumpBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class FuelPumpBlock extends PumpsMachineBlock {
    public FuelPumpBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FuelPumpBlockEntity(pos, state);
    }
}
