// Stand-in for Pumps and Pistons' TransferPumpBlock: moves fluid from its left to its right neighbour, driven by a motor behind it or by hand.
package dev.rosenvik.pumpsandpistons.block;

import dev.rosenvik.pumpsandpistons.block.entity.TransferPumpBlockEntity;
import dev.rosenvik.pumpsandpistons.block.entity.TransferPumpConfiguration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class TransferPumpBlock extends PumpsMachineBlock {
    public TransferPumpBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TransferPumpBlockEntity(pos, state);
    }

    /** A player working a pump set to manual drive makes one stroke. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof TransferPumpBlockEntity pump)
                || pump.driveMode() != TransferPumpConfiguration.DriveMode.MANUAL) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide()) pump.manualStroke(player.getUUID());
        return InteractionResult.SUCCESS;
    }
}
