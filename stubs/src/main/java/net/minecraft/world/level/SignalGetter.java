// Stand-in for Minecraft's SignalGetter: redstone signal queries over block states.
package net.minecraft.world.level;

import java.util.function.ToIntBiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface SignalGetter extends BlockGetter {
    Direction[] DIRECTIONS = Direction.values();

    default int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    default int getDirectSignalTo(BlockPos pos) { return strongest(pos, this::getDirectSignal); }

    default int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    default int getBestNeighborSignal(BlockPos pos) { return strongest(pos, this::getSignal); }

    // The strongest signal the six neighbours send toward pos (15 ends the search).
    private int strongest(BlockPos pos, ToIntBiFunction<BlockPos, Direction> signal) {
        int best = 0;
        for (Direction direction : DIRECTIONS) {
            best = Math.max(best, signal.applyAsInt(pos.relative(direction), direction));
            if (best >= 15) break;
        }
        return best;
    }
}
