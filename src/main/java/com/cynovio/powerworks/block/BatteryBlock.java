package com.cynovio.powerworks.block;

import com.cynovio.powerworks.bank.BatteryBankService;
import com.cynovio.powerworks.item.BatteryItemData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** Stationary LV battery whose charge travels with its item and whose level drives comparators. */
public final class BatteryBlock extends PowerNodeBlock {
    public BatteryBlock(BlockBehaviour.Properties properties) {
        super(properties, Kind.BATTERY);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos position, Direction side) {
        // Only the server reads the battery, and only when the loaded entity holds the queried
        // state; otherwise the signal is 0.
        return level instanceof ServerLevel serverLevel
                && BatteryBankService.loaded(serverLevel, position) instanceof PowerNodeBlockEntity node
                && node.getBlockState() == state ? node.analogOutputSignal() : 0;
    }

    /**
     * The binding comes first, then a fresh module identity, then the charge the item carried,
     * and last any bank whose slots include this position is rebuilt.
     */
    @Override
    public void setPlacedBy(Level level, BlockPos position, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, position, state, placer, stack);
        if (level instanceof ServerLevel serverLevel
                && serverLevel.getBlockEntity(position) instanceof PowerNodeBlockEntity node) {
            BatteryItemData.Charge charge = BatteryItemData.read(stack);
            node.initializePlacedModule();
            // An invalid charge never reaches this point, because the item refuses to place it.
            node.energy().restoreStored(charge.valid() ? charge.stored() : 0L);
            node.setChanged();
            if (placer instanceof ServerPlayer player) BatteryBankService.modulePlaced(serverLevel, node, player);
        }
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        ArrayList<ItemStack> drops = new ArrayList<>(super.getDrops(state, params));
        long stored = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof PowerNodeBlockEntity node
                ? node.energy().stored() : 0L;
        // The charge goes to exactly one battery item, because a charged stack holds one item.
        for (int index = 0; index < drops.size() && stored > 0L; index++) {
            ItemStack drop = drops.get(index);
            if (drop.isEmpty() || !drop.is(asItem())) continue;
            ItemStack charged = drop.copyWithCount(1);
            BatteryItemData.write(charged, stored);
            drops.set(index, charged);
            if (drop.getCount() > 1) drops.add(drop.copyWithCount(drop.getCount() - 1));
            stored = 0L;
        }
        return drops;
    }
}
