package com.cynovio.powerworks.water;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.item.EnergyMeterItem;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Passive 64,000 mL water tank. Use opens its screen, buckets fill or empty it one bucket at a
 * time, and the item carries the water in and out.
 */
public final class WaterTankBlock extends Block implements EntityBlock {
    /** Fill level shown by the model: 0 empty, 4 full. */
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 4);

    public WaterTankBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 0));
    }

    /** Sneaking with an item in hand skips block use, so this callback sends those clicks to interact. */
    public static void registerInteractions() {
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            ItemStack stack = player.getItemInHand(hand);
            // Block items pass so a sneak-click can still place against the tank; tools pass so
            // their own use runs.
            if (player.isSpectator() || !player.isShiftKeyDown() || tool(stack.getItem())
                    || stack.getItem() instanceof BlockItem) return InteractionResult.PASS;
            ItemStack other = player.getItemInHand(hand == InteractionHand.MAIN_HAND
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            // An empty hand defers when the other hand holds a tool or a block item.
            if (stack.isEmpty() && (tool(other.getItem()) || other.getItem() instanceof BlockItem)) return InteractionResult.PASS;
            BlockState state = level.getBlockState(hit.getBlockPos());
            return state.getBlock() instanceof WaterTankBlock tank
                    ? tank.interact(level, hit.getBlockPos(), player, hand, stack) : InteractionResult.PASS;
        });
    }

    private static boolean tool(Item item) {
        return item instanceof EnergyMeterItem || item instanceof WaterHoseItem || item instanceof DrainagePlannerItem;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WaterTankBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The entity cannot fix its fill level while it loads, so the server does it once the tank
        // is live; the call changes nothing while the level already matches.
        return level.isClientSide() || type != Powerworks.WATER_TANK_ENTITY ? null
                : (world, pos, current, entity) -> {
                    if (entity instanceof WaterTankBlockEntity tank) tank.reconcilePresentationOnLoad();
                };
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Tools, and sneaking with a block item, pass so the item's own use or placement runs.
        if (tool(stack.getItem()) || player.isShiftKeyDown() && stack.getItem() instanceof BlockItem) {
            return InteractionResult.PASS;
        }
        // An empty main hand passes when the offhand holds a tool, so the offhand is used next.
        if (hand == InteractionHand.MAIN_HAND && stack.isEmpty() && tool(player.getOffhandItem().getItem())) {
            return InteractionResult.PASS;
        }
        return interact(level, pos, player, hand, stack);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (tool(player.getOffhandItem().getItem())) return InteractionResult.PASS;
        return interact(level, pos, player, InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    private InteractionResult interact(Level level, BlockPos pos, Player player, InteractionHand hand, ItemStack stack) {
        if (player.isSpectator()) return InteractionResult.PASS;
        boolean emptyBucket = stack.is(Items.BUCKET);
        boolean fullBucket = stack.is(Items.WATER_BUCKET);
        // State changes only on the server, but both sides return SUCCESS.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof WaterTankBlockEntity tank) {
            if (emptyBucket || fullBucket) {
                // One whole bucket moves per click, within 0..64000 mL.
                int next = tank.waterMl() + (emptyBucket ? -WaterTankBlockEntity.BUCKET_ML : WaterTankBlockEntity.BUCKET_ML);
                if (WaterTankBlockEntity.validVolume(next)) {
                    tank.restoreWater(next);
                    player.setItemInHand(hand, ItemUtils.createFilledResult(stack, player,
                            new ItemStack(emptyBucket ? Items.WATER_BUCKET : Items.BUCKET)));
                } else {
                    player.sendOverlayMessage(Component.translatable(
                            "message.powerworks.water_tank_" + (emptyBucket ? "empty" : "full")));
                }
            } else {
                player.openMenu(tank);
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel && level.getBlockEntity(pos) instanceof WaterTankBlockEntity tank) {
            WaterTankItemData.Water water = WaterTankItemData.read(stack);
            // A missing or invalid payload starts the tank empty.
            tank.initializePlacedWater(water.valid() ? water.volumeMl() : 0);
        }
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        ArrayList<ItemStack> drops = new ArrayList<>(super.getDrops(state, params));
        int water = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof WaterTankBlockEntity tank
                ? tank.waterMl() : 0;
        // The water goes to exactly one tank item, because a payload needs a stack of one.
        for (int index = 0; index < drops.size() && water != 0; index++) {
            ItemStack drop = drops.get(index);
            if (drop.isEmpty() || !drop.is(asItem())) continue;
            ItemStack filled = drop.copyWithCount(1);
            WaterTankItemData.write(filled, water);
            drops.set(index, filled);
            if (drop.getCount() > 1) drops.add(drop.copyWithCount(drop.getCount() - 1));
            water = 0;
        }
        return drops;
    }
}
