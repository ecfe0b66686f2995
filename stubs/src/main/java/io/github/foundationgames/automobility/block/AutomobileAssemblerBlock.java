// Stand-in for Automobility's automobile assembler block: parts are put in with a click, an empty hand takes them out.
package io.github.foundationgames.automobility.block;

import io.github.foundationgames.automobility.block.entity.AutomobileAssemblerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class AutomobileAssemblerBlock extends Block implements EntityBlock {
    public AutomobileAssemblerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AutomobileAssemblerBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        if (stack.isEmpty()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        return level.getBlockEntity(pos) instanceof AutomobileAssemblerBlockEntity assembler
                ? assembler.handleItemInteract(player, stack) : InteractionResult.PASS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        return level.getBlockEntity(pos) instanceof AutomobileAssemblerBlockEntity assembler
                ? assembler.handleItemInteract(player, ItemStack.EMPTY) : InteractionResult.PASS;
    }
}
