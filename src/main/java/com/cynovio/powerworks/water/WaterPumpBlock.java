/*
 * Runs a horizontally facing pump block on the power network that takes LV power only through its
 * back face, keeps water in its block entity, and lets players bucket water in and out, toggle it
 * or open its menu. Clicks arrive through a global use-block callback, useItemOn and
 * useWithoutItem; each first steps aside for meters, hoses, drainage planners and block placement,
 * and the rest end in interact. Server ticks are forwarded to WaterPumpBlockEntity.serverTick.
 * Breaking the pump writes its water onto one dropped pump item and refunds paid hose units as
 * hose items, and placing that item restores the water.
 */
package com.cynovio.powerworks.water;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlock;
import com.cynovio.powerworks.energy.VoltageTier;
import com.cynovio.powerworks.item.EnergyMeterItem;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class WaterPumpBlock extends PowerNodeBlock {
	/**
	 * Front of the pump; the power port is on the opposite face and getShape picks its rotated
	 * model from this value.
	 */
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	/**
	 * Flipped by a plain click in interact; every flip also clears RUNNING.
	 */
	public static final BooleanProperty ENABLED = BlockStateProperties.ENABLED;
	/**
	 * Reuses the vanilla powered property as the running flag; interact forces it false whenever
	 * ENABLED changes.
	 */
	public static final BooleanProperty RUNNING = BlockStateProperties.POWERED;
	/**
	 * Built once at class load and indexed by quarter turns from north: 0 north, 1 east, 2 south,
	 * 3 west, the same numbering getShape uses.
	 */
	private static final VoxelShape[] SHAPES = {
			shape(0),
			shape(1),
			shape(2),
			shape(3),
	};

	public WaterPumpBlock(BlockBehaviour.Properties properties) {
		super(properties, PowerNodeBlock.Kind.WATER_PUMP);
		// New pumps face north, start enabled and are not running.
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ENABLED, true).setValue(RUNNING, false));
	}

	public static void registerInteractions() {
		// Fabric calls this before the block's own use handling, and a non-PASS result ends the
		// click there. Vanilla skips a block's use methods when a sneaking player holds an item,
		// so sneak clicks reach interact through here.
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			ItemStack stack = player.getItemInHand(hand);
			// A hose used on a pump always goes to WaterHoses.use, sneaking or not.
			if (stack.getItem() instanceof WaterHoseItem
					&& level.getBlockState(hit.getBlockPos()).getBlock() instanceof WaterPumpBlock) {
				return WaterHoses.use(new UseOnContext(player, hand, hit));
			}
			// Only sneaking non-spectators go on; meters, planners and block items keep their own
			// use, so a sneaking player can still place blocks against the pump.
			if (player.isSpectator() || !player.isShiftKeyDown()
					|| stack.getItem() instanceof EnergyMeterItem
					|| stack.getItem() instanceof BlockItem
					|| stack.getItem() instanceof DrainagePlannerItem) {
				return InteractionResult.PASS;
			}
			// Looks at the hand that is not in use for this click.
			ItemStack offhand = player.getItemInHand(hand == InteractionHand.MAIN_HAND
					? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
			// With the active hand empty and a tool or block in the other hand, passing lets that
			// other hand act instead.
			if (stack.isEmpty() && (offhand.getItem() instanceof BlockItem
					|| offhand.getItem() instanceof EnergyMeterItem
					|| offhand.getItem() instanceof WaterHoseItem
					|| offhand.getItem() instanceof DrainagePlannerItem)) {
				return InteractionResult.PASS;
			}
			BlockState state = level.getBlockState(hit.getBlockPos());
			Block block = state.getBlock();
			// The callback fires for every block, so anything that is not a pump passes.
			return block instanceof WaterPumpBlock pump
					? pump.interact(state, level, hit.getBlockPos(), player, hand, stack)
					: InteractionResult.PASS;
		});
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, ENABLED, RUNNING);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// FACING takes the direction the placer looks, so the back port, FACING's opposite, faces
		// the placer.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// Mirroring is done as the rotation the mirror applies to the current facing.
		return rotate(state, mirror.getRotation(state.getValue(FACING)));
	}

	@Override
	public VoltageTier physicalPort(BlockState state, Direction face) {
		// Null means no port on that face. For example, a pump facing north takes LV power only on
		// its south face.
		return face == state.getValue(FACING).getOpposite() ? VoltageTier.LV : null;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Quarter turns clockwise from north; only the four horizontal values can occur, and
		// default covers north.
		int steps = switch (state.getValue(FACING)) {
			case EAST -> 1;
			case SOUTH -> 2;
			case WEST -> 3;
			default -> 0;
		};
		return SHAPES[steps];
	}

	/**
	 * The six boxes are in pixel units for the north-facing model; each is turned `steps` times
	 * around the vertical axis while its Y range stays as it is.
	 */
	private static VoxelShape shape(int steps) {
		VoxelShape shape = Shapes.empty();
		double[][] parts = {
				{1, 0, 1, 15, 2, 15},
				{2, 2, 3, 8, 10, 13},
				{8, 2, 3, 14, 15, 13},
				{3, 4, 0, 7, 8, 3},
				{5, 5, 13, 11, 11, 16},
				{14, 4, 6, 16, 8, 10},
		};

		for (double[] part : parts) {
			double minX = part[0];
			double minZ = part[2];
			double maxX = part[3];
			double maxZ = part[5];
			// Turn the box a quarter turn about the block centre per step
			for (int step = 0; step < steps; step++) {
				// One turn maps x to 16 − z and z to x. For example, the box x 3–7, z 0–3 becomes
				// x 13–16, z 3–7, so the part on the north side moves to the east side.
				double newMinX = 16.0 - maxZ;
				double newMaxX = 16.0 - minZ;
				minZ = minX;
				maxZ = maxX;
				minX = newMinX;
				maxX = newMaxX;
			}
			// Each rotated box is added to the union built so far.
			shape = Shapes.or(shape, Block.box(minX, part[1], minZ, maxX, part[4], maxZ));
		}
		return shape;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new WaterPumpBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// No ticker on the client or for any other block entity type.
		if (level.isClientSide() || type != Powerworks.WATER_PUMP_ENTITY) {
			return null;
		}
		return (tickerLevel, pos, tickerState, blockEntity) -> {
			if (blockEntity instanceof WaterPumpBlockEntity pump) {
				pump.serverTick();
			}
		};
	}

	/**
	 * Meter, hose and planner clicks go to the item's own use; sneaking with a block item passes
	 * so the block gets placed.
	 */
	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
			Player player, InteractionHand hand, BlockHitResult hit) {
		if (stack.getItem() instanceof EnergyMeterItem
				|| stack.getItem() instanceof WaterHoseItem
				|| stack.getItem() instanceof DrainagePlannerItem
				|| player.isShiftKeyDown() && stack.getItem() instanceof BlockItem) {
			return InteractionResult.PASS;
		}
		Item offhand = player.getOffhandItem().getItem();
		// Same as the callback: an empty main hand with a tool in the off hand passes so the
		// off-hand tool can act.
		if (hand == InteractionHand.MAIN_HAND && stack.isEmpty() && (offhand instanceof EnergyMeterItem
				|| offhand instanceof WaterHoseItem
				|| offhand instanceof DrainagePlannerItem)) {
			return InteractionResult.PASS;
		}
		return interact(state, level, pos, player, hand, stack);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
			Player player, BlockHitResult hit) {
		// Bare-hand clicks go to interact unless the off hand holds one of the tools.
		Item offhand = player.getOffhandItem().getItem();
		if (offhand instanceof DrainagePlannerItem
				|| offhand instanceof WaterHoseItem
				|| offhand instanceof EnergyMeterItem) {
			return InteractionResult.PASS;
		}
		return interact(state, level, pos, player, InteractionHand.MAIN_HAND, ItemStack.EMPTY);
	}

	/**
	 * Spectators pass. The client changes nothing but still returns SUCCESS, the same result the
	 * server returns.
	 */
	private InteractionResult interact(BlockState state, Level level, BlockPos pos,
			Player player, InteractionHand hand, ItemStack stack) {
		if (player.isSpectator()) {
			return InteractionResult.PASS;
		}
		boolean emptyBucket = stack.is(Items.BUCKET);
		boolean fullBucket = stack.is(Items.WATER_BUCKET);
		if (!level.isClientSide()) {
			if (level.getBlockEntity(pos) instanceof WaterPumpBlockEntity pump) {
				if (emptyBucket || fullBucket) {
					// An empty bucket needs at least 1000 mL stored; a water bucket is accepted
					// only up to 15000 mL, so the total never passes 16000 (for example 15000 +
					// 1000 = 16000).
					boolean allowed = emptyBucket
							? pump.waterMl() >= 1000
							: pump.waterMl() <= 15000;
					if (allowed) {
						pump.restoreWater(pump.waterMl() + (emptyBucket ? -1000 : 1000));
						// createFilledResult takes one bucket from a stacked hand and hands back
						// the swapped bucket.
						player.setItemInHand(hand, ItemUtils.createFilledResult(stack, player,
								new ItemStack(emptyBucket ? Items.WATER_BUCKET : Items.BUCKET)));
					} else {
						player.sendOverlayMessage(Component.translatable(
								"message.powerworks.water_pump_" + (emptyBucket ? "empty" : "full")));
					}
				} else if (player.isShiftKeyDown()) {
					// Sneaking with an empty hand or a non-bucket item opens the pump's menu.
					player.openMenu(pump);
				} else {
					// Flag 3 updates neighbours and sends the new state to clients; RUNNING is
					// cleared on every toggle.
					boolean enabled = !state.getValue(ENABLED);
					level.setBlock(pos, state.setValue(ENABLED, enabled).setValue(RUNNING, false), 3);
					player.sendOverlayMessage(Component.translatable(
							"message.powerworks.water_pump_" + (enabled ? "enabled" : "disabled")));
				}
			}
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
		// Copied into an ArrayList so entries can be replaced and appended below.
		ArrayList<ItemStack> drops = new ArrayList<>(super.getDrops(state, params));
		// Missing block entity means no water to carry over.
		int water = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof WaterPumpBlockEntity pump
				? pump.waterMl() : 0;
		boolean assigned = false;
		boolean pumpDropped = false;
		for (int index = 0; index < drops.size(); index++) {
			ItemStack drop = drops.get(index);
			if (!drop.is(asItem()) || drop.isEmpty()) {
				continue;
			}
			pumpDropped = true;
			// Any water data already on a pump drop is removed first, so only the one chosen below
			// carries water.
			WaterPumpItemData.clear(drop);
			// Water goes onto a single item, since write needs a count of 1. For example, a stack
			// of 3 becomes one filled pump plus an appended stack of 2, which this loop then
			// reaches and clears.
			if (!assigned && water != 0) {
				ItemStack filled = drop.copyWithCount(1);
				WaterPumpItemData.write(filled, water);
				drops.set(index, filled);
				if (drop.getCount() > 1) {
					drops.add(drop.copyWithCount(drop.getCount() - 1));
				}
				assigned = true;
			}
		}
		// Hoses are refunded only when a pump item actually dropped.
		if (pumpDropped
				&& params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof WaterPumpBlockEntity pump
				&& pump.paidHoseUnits() > 0) {
			drops.add(new ItemStack(Powerworks.WATER_HOSE, pump.paidHoseUnits()));
		}
		return drops;
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state,
			LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// Server only. An item with no water data reads as valid with 0 mL, so the pump starts
		// empty.
		if (!level.isClientSide() && level.getBlockEntity(pos) instanceof WaterPumpBlockEntity pump) {
			WaterPumpItemData.Water data = WaterPumpItemData.read(stack);
			pump.restoreWater(data.valid() ? data.volumeMl() : 0);
			pump.resetPlacedHoses();
		}
	}

	@Override
	protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
		// Pick-block always gives a plain pump without water data, whatever includeData says.
		return new ItemStack(asItem());
	}
}
