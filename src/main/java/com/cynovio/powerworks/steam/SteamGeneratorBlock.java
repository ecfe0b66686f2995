/*
 * Defines the controller block of a steam station: a horizontally facing block with enabled and
 * lit states whose block entity is a SteamStationBlockEntity. Player use reaches interact() in
 * three ways: useItemOn, useWithoutItem, and a sneaking use callback that also serves
 * SteamPartBlock. On the server, interact() finds the loaded station and checks build rights. It
 * then fills the water circuit from a water bucket, drains it into an empty bucket, opens the
 * station menu on a sneaking use, or otherwise toggles the enabled state. defer() and tell() are
 * shared with SteamPartBlock, so both block types accept the same items and show the same
 * messages.
 */
package com.cynovio.powerworks.steam;

import com.cynovio.powerworks.block.PowerNodeBlock;
import com.cynovio.powerworks.energy.VoltageTier;
import com.cynovio.powerworks.generation.CombustionGeneratorBlock;
import com.cynovio.powerworks.item.EnergyMeterItem;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

public final class SteamGeneratorBlock extends PowerNodeBlock {
	public SteamGeneratorBlock(BlockBehaviour.Properties properties) {
		super(properties, Kind.STEAM_GENERATOR);
		// A new controller starts enabled and unlit, facing north until placement chooses its
		// direction.
		registerDefaultState(stateDefinition.any()
				.setValue(CombustionGeneratorBlock.FACING, Direction.NORTH)
				.setValue(CombustionGeneratorBlock.ENABLED, Boolean.TRUE)
				.setValue(CombustionGeneratorBlock.LIT, Boolean.FALSE));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(CombustionGeneratorBlock.FACING, CombustionGeneratorBlock.ENABLED,
				CombustionGeneratorBlock.LIT);
	}

	/**
	 * The only energy port is the HV port on the back face. A controller facing north connects
	 * only on its south side and reports no port on every other side.
	 */
	@Override
	public VoltageTier physicalPort(BlockState state, Direction direction) {
		return direction == state.getValue(CombustionGeneratorBlock.FACING).getOpposite()
				? VoltageTier.HV : null;
	}

	/**
	 * The front faces the placing player, so the back port points away from them.
	 */
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		return defaultBlockState().setValue(CombustionGeneratorBlock.FACING,
				context.getHorizontalDirection().getOpposite());
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(CombustionGeneratorBlock.FACING,
				rotation.rotate(state.getValue(CombustionGeneratorBlock.FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// Mirroring is expressed as the rotation the mirror applies to the current facing, which
		// reuses rotate().
		return rotate(state, mirror.getRotation(state.getValue(CombustionGeneratorBlock.FACING)));
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new SteamStationBlockEntity(pos, state);
	}

	/**
	 * Returns true for uses the station should pass on: an energy meter, a block item while
	 * sneaking so it can be placed against the station, or an empty main hand while the off hand
	 * holds something.
	 */
	static boolean defer(ItemStack stack, Player player, InteractionHand hand) {
		return stack.getItem() instanceof EnergyMeterItem
				|| (player.isShiftKeyDown() && stack.getItem() instanceof BlockItem)
				|| hand == InteractionHand.MAIN_HAND && stack.isEmpty()
						&& !player.getOffhandItem().isEmpty();
	}

	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
			BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		return defer(stack, player, hand) ? InteractionResult.PASS
				: interact(level, pos, player, hand);
	}

	/**
	 * Only acts when both hands are empty; any held item is left to useItemOn or other handlers.
	 */
	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
			Player player, BlockHitResult hit) {
		return player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()
				? interact(level, pos, player, InteractionHand.MAIN_HAND) : InteractionResult.PASS;
	}

	/**
	 * Sneaking with a held item normally skips block use, so this callback routes such uses to a
	 * controller or steam part. Spectators, non-sneaking uses, empty hands and deferred items pass
	 * through to normal handling.
	 */
	public static void registerInteractions() {
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			ItemStack stack = player.getItemInHand(hand);
			if (player.isSpectator() || !player.isShiftKeyDown() || stack.isEmpty()
					|| defer(stack, player, hand)) return InteractionResult.PASS;
			BlockState state = level.getBlockState(hit.getBlockPos());
			if (state.getBlock() instanceof SteamGeneratorBlock) {
				return interact(level, hit.getBlockPos(), player, hand);
			}
			return state.getBlock() instanceof SteamPartBlock part
					? part.interact(level, hit.getBlockPos(), state, player, hand)
					: InteractionResult.PASS;
		});
	}

	/**
	 * The client gets SUCCESS without doing anything; all state changes happen on the server. An
	 * unloaded or missing station gives PASS, and a player lacking build rights at pos gets FAIL.
	 */
	public static InteractionResult interact(Level level, BlockPos pos, Player player,
			InteractionHand hand) {
		if (player.isSpectator()) return InteractionResult.PASS;
		if (level instanceof ServerLevel server) {
			SteamStationBlockEntity station = SteamStationService.loadedStation(server, pos);
			if (station == null) return InteractionResult.PASS;
			if (!player.getAbilities().mayBuild || !server.mayInteract(player, pos)) {
				return InteractionResult.FAIL;
			}
			ItemStack held = player.getItemInHand(hand);
			if (held.is(Items.WATER_BUCKET)) {
				// Filling is refused while fuel access is reserved; fillCircuit() also fails
				// unless the circuit is empty, which produces the "full" message.
				if (station.fuelAccessReserved()) tell(player, "steam_busy");
				else if (station.fillCircuit()) {
					replaceOneBucket(player, hand, Items.BUCKET);
					station.setChanged();
					tell(player, "steam_water_filled");
				} else tell(player, "steam_water_full");
			} else if (held.is(Items.BUCKET)) {
				if (station.fuelAccessReserved()) tell(player, "steam_busy");
				else if (station.enabled()) tell(player, "steam_water_disable_to_drain");
				else if (station.drainCircuit()) {
					replaceOneBucket(player, hand, Items.WATER_BUCKET);
					station.setChanged();
					tell(player, "steam_water_drained");
				}
			} else if (player.isShiftKeyDown()) {
				player.openMenu(station);
			} else {
				BlockState state = station.getBlockState();
				// Toggling always clears LIT, and flag 3 both updates neighbours and sends the
				// change to clients.
				boolean enabled = !state.getValue(CombustionGeneratorBlock.ENABLED);
				server.setBlock(pos, state.setValue(CombustionGeneratorBlock.ENABLED, enabled)
						.setValue(CombustionGeneratorBlock.LIT, Boolean.FALSE), 3);
				tell(player, "generator_" + (enabled ? "enabled" : "disabled"));
			}
		}
		return InteractionResult.SUCCESS;
	}

	/**
	 * Creative players keep their held item unchanged. Otherwise one item of the stack is swapped
	 * for the result, and the result goes to the inventory if the stack held more.
	 */
	private static void replaceOneBucket(Player player, InteractionHand hand, Item result) {
		if (player.getAbilities().instabuild) return;
		player.setItemInHand(hand, ItemUtils.createFilledResult(player.getItemInHand(hand), player,
				new ItemStack(result)));
	}

	/**
	 * Shows the message with key "message.powerworks." plus key above the hotbar.
	 */
	static void tell(Player player, String key) {
		player.sendOverlayMessage(Component.translatable("message.powerworks." + key));
	}
}
