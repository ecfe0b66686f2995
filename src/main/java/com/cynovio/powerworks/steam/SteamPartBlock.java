/*
 * Implements the non-controller blocks of a steam plant. Each has a topology role and a facing,
 * and forwards player use to the one controller that could own it. interact() places a controller
 * at the origin with this part's facing, takes every topology slot with the same role, and
 * subtracts each slot's offset from the part's position to get a candidate controller position. A
 * candidate counts only if a loaded station sits there with the same facing. With exactly one
 * candidate, and the player holding OPERATE rights on that network, the use is handed to
 * SteamGeneratorBlock.interact. Otherwise the player is told that no owner or more than one owner
 * was found.
 */
package com.cynovio.powerworks.steam;

import com.cynovio.powerworks.access.NetworkAccessService;
import com.cynovio.powerworks.access.NetworkPermission;
import com.cynovio.powerworks.generation.CombustionGeneratorBlock;
import com.cynovio.powerworks.generation.SteamPlantTopology;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;

public final class SteamPartBlock extends Block {
	/**
	 * The part's role selects which topology slots are searched when resolving its controller.
	 */
	private final SteamPlantTopology.Role role;

	public SteamPartBlock(BlockBehaviour.Properties properties, SteamPlantTopology.Role role) {
		super(properties);
		this.role = role;
		registerDefaultState(stateDefinition.any()
				.setValue(CombustionGeneratorBlock.FACING, Direction.NORTH));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(CombustionGeneratorBlock.FACING);
	}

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
		return rotate(state, mirror.getRotation(state.getValue(CombustionGeneratorBlock.FACING)));
	}

	/**
	 * Uses the same deferral rules as the controller, so meters, sneaking block placement and
	 * off-hand uses pass through.
	 */
	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
			BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		return SteamGeneratorBlock.defer(stack, player, hand) ? InteractionResult.PASS
				: interact(level, pos, state, player, hand);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
			Player player, BlockHitResult hit) {
		return player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()
				? interact(level, pos, state, player, InteractionHand.MAIN_HAND) : InteractionResult.PASS;
	}

	/**
	 * Called from the block's use methods and from the controller's sneaking use callback; the
	 * client always gets SUCCESS with no effect.
	 */
	InteractionResult interact(Level level, BlockPos pos, BlockState state, Player player,
			InteractionHand hand) {
		if (player.isSpectator()) return InteractionResult.PASS;
		if (level instanceof ServerLevel server) {
			if (!player.getAbilities().mayBuild || !server.mayInteract(player, pos)) {
				return InteractionResult.FAIL;
			}
			// getChunkNow only returns an already loaded chunk. The use passes if the chunk is
			// unloaded or the block there no longer matches this state and block.
			LevelChunk chunk = server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
			if (chunk == null || chunk.getBlockState(pos) != state || !(state.getBlock() == this)) {
				return InteractionResult.PASS;
			}
			// Block facing and topology facing are matched by constant name, so both enums must
			// use the same names.
			SteamPlantTopology.Facing facing = SteamPlantTopology.Facing
					.valueOf(state.getValue(CombustionGeneratorBlock.FACING).name());
			// Layout of a controller at the origin, used to find which controllers could own this part.
			SteamPlantTopology.Controller zero = new SteamPlantTopology.Controller(
					new SteamPlantTopology.Pos(0, 0, 0), facing, new UUID(0L, 0L));
			HashSet<BlockPos> candidates = new HashSet<>();
			// Example: a same-role slot at offset (0, 1, -2) from the controller, and this part at
			// (10, 65, 20), give a candidate controller at (10, 64, 22).
			for (SteamPlantTopology.Part part : SteamPlantTopology.parts(zero)) {
				if (part.role() != role) continue;
				// Subtraction that overflows an int throws, and that candidate is skipped instead
				// of wrapping to a far-away position.
				try {
					BlockPos owner = new BlockPos(Math.subtractExact(pos.getX(), part.pos().x()),
							Math.subtractExact(pos.getY(), part.pos().y()),
							Math.subtractExact(pos.getZ(), part.pos().z()));
					SteamStationBlockEntity station = SteamStationService.loadedStation(server, owner);
					if (station != null && station.facing() == state.getValue(CombustionGeneratorBlock.FACING)) {
						candidates.add(owner);
					}
				} catch (ArithmeticException ignored) {
				}
			}
			// The set removes duplicate positions, so several slots resolving to the same
			// controller still count as one owner.
			if (candidates.size() == 1) {
				BlockPos owner = candidates.iterator().next();
				// A use through a part needs the same OPERATE right as a use at the controller.
				if (!NetworkAccessService.permits(server, SteamStationService.loadedStation(server, owner),
						player.getUUID(), NetworkPermission.OPERATE)) {
					SteamGeneratorBlock.tell(player, "access_denied");
					return InteractionResult.FAIL;
				}
				return SteamGeneratorBlock.interact(server, owner, player, hand);
			}
			SteamGeneratorBlock.tell(player, candidates.isEmpty()
					? "steam_no_owner" : "steam_ambiguous_owner");
		}
		return InteractionResult.SUCCESS;
	}
}
