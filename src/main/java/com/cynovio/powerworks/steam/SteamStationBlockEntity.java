/*
 * Holds the state of a steam station controller on top of the combustion generator. It adds a
 * water circuit that is only ever empty or full, a saved identity UUID, and an output cap of 256.
 * Energy offers use a sample-then-validate protocol: prepareOffer() stamps the assembly and
 * circuit revision once per open offer. validateEnergyUsed() then rejects the result if either
 * changed, or if energy was used while the station was unassembled or dry. abortOffer() closes the
 * offer. Any change to the water, including a load, increments circuitRevision so an offer still
 * open sees it.
 */
package com.cynovio.powerworks.steam;

import com.cynovio.powerworks.generation.CombustionGeneratorBlock;
import com.cynovio.powerworks.generation.CombustionGeneratorBlockEntity;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Steam generator controller; produces energy only when assembled and its water circuit is full. */
public final class SteamStationBlockEntity extends CombustionGeneratorBlockEntity {
	public static final int CIRCUIT_CAPACITY = 1000;
	public static final long OUTPUT_LIMIT = 256L;
	private UUID identity = UUID.randomUUID();
	private int circuitWater;
	/**
	 * Incremented on every fill, drain and load; compared with sampledCircuitRevision to spot
	 * circuit changes during an open offer.
	 */
	private long circuitRevision;
	private long sampledCircuitRevision;
	private SteamStationService.Stamp sampledAssembly;
	/**
	 * True from the first prepareOffer() until abortOffer(); while true, later prepareOffer()
	 * calls keep the first sample.
	 */
	private boolean circuitOfferOpen;

	public SteamStationBlockEntity(BlockPos pos, BlockState state) {
		super(pos, state);
	}

	public UUID identity() { return identity; }
	public Direction facing() { return getBlockState().getValue(CombustionGeneratorBlock.FACING); }
	public int circuitWater() { return circuitWater; }
	@Override public long maxOutput() { return OUTPUT_LIMIT; }

	/**
	 * True only on the server thread, for an entity that is not removed and whose loaded chunk
	 * still holds this exact instance at its position; getChunkNow does not load chunks.
	 */
	public boolean liveStation() {
		if (isRemoved() || !(level instanceof ServerLevel server) || !server.getServer().isSameThread()) {
			return false;
		}
		LevelChunk chunk = server.getChunkSource().getChunkNow(
				worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
		return chunk != null && chunk.getBlockEntity(worldPosition, LevelChunk.EntityCreationType.CHECK) == this;
	}

	/**
	 * Fills only from fully empty to CIRCUIT_CAPACITY, so water is never partly filled.
	 */
	boolean fillCircuit() {
		if (!liveStation() || fuelAccessReserved() || circuitWater != 0) return false;
		circuitWater = CIRCUIT_CAPACITY;
		circuitRevision++;
		return true;
	}

	/**
	 * Drains only a full circuit on a disabled, live station with no reserved fuel access.
	 */
	boolean drainCircuit() {
		if (!liveStation() || fuelAccessReserved() || enabled() || circuitWater != CIRCUIT_CAPACITY) {
			return false;
		}
		circuitWater = 0;
		circuitRevision++;
		return true;
	}

	@Override
	public long prepareOffer() {
		if (!circuitOfferOpen) {
			sampledAssembly = SteamStationService.stamp(this);
			sampledCircuitRevision = circuitRevision;
			circuitOfferOpen = true;
		}
		// If the parent offer fails, the sample is cleared through abortOffer() before rethrowing,
		// so the next offer takes a fresh stamp.
		try {
			return super.prepareOffer();
		} catch (RuntimeException error) {
			abortOffer();
			throw error;
		}
	}

	@Override
	protected String productionBlockReason() {
		if (sampledAssembly == null) return "steam_unassembled";
		if (!sampledAssembly.assembly().valid()) {
			return switch (sampledAssembly.status()) {
				case UNLOADED -> "steam_unloaded";
				case SHARED_PART -> "steam_shared_part";
				case BUDGET_LIMIT -> "steam_budget_limit";
				default -> "steam_unassembled";
			};
		}
		return circuitWater == CIRCUIT_CAPACITY ? null : "steam_no_water";
	}

	@Override
	public void validateEnergyUsed(long used) {
		// Checks run only for offers opened here. A changed revision, a station that is not live
		// or a changed assembly stamp throws, even when no energy was used.
		if (circuitOfferOpen) {
			if (sampledCircuitRevision != circuitRevision || !liveStation() || sampledAssembly == null
					|| !SteamStationService.unchanged(this, sampledAssembly)) {
				throw new IllegalStateException("Steam circuit or assembly changed after its source offer");
			}
			if (used > 0L && (!sampledAssembly.assembly().valid() || circuitWater != CIRCUIT_CAPACITY)) {
				throw new IllegalStateException("Unprimed or incomplete steam station cannot produce energy");
			}
		}
		super.validateEnergyUsed(used);
	}
	@Override
	public void abortOffer() {
		super.abortOffer();
		circuitOfferOpen = false;
		sampledAssembly = null;
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable("container.powerworks.steam_generator");
	}

	@Override
	public void showMeter(Player player) {
		super.showMeter(player);
		// Takes a fresh stamp for the meter rather than reusing the offer sample.
		SteamStationService.Stamp stamp = SteamStationService.stamp(this);
		String status = stamp == null ? "not_sampled" : stamp.status().name().toLowerCase(Locale.ROOT);
		player.sendSystemMessage(Component.translatable("message.powerworks.steam_status",
				Component.translatable("status.powerworks.steam." + status),
				circuitWater, CIRCUIT_CAPACITY, OUTPUT_LIMIT));
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		int savedWater = input.getIntOr("CircuitWaterMillilitres", 0);
		// Saved water snaps to the two allowed states: 1000 or more loads as full, and anything
		// less, such as 999, loads as empty.
		circuitWater = savedWater >= CIRCUIT_CAPACITY ? CIRCUIT_CAPACITY : 0;
		try {
			// A missing or unparsable identity is replaced by a new random UUID.
			identity = UUID.fromString(input.getStringOr("SteamStationIdentity", ""));
		} catch (IllegalArgumentException ignored) {
			identity = UUID.randomUUID();
		}
		// Loading invalidates any open offer and its sampled assembly.
		circuitRevision++;
		sampledAssembly = null;
		circuitOfferOpen = false;
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putInt("SteamStationVersion", 1);
		output.putInt("CircuitWaterMillilitres", circuitWater);
		output.putString("SteamStationIdentity", identity.toString());
	}

	@Override
	public void removeComponentsFromTag(ValueOutput output) {
		super.removeComponentsFromTag(output);
		// These keys are dropped when the entity's data is copied into item components.
		for (String key : new String[] {
				"Items", "FuelResidualEnergy", "CircuitWaterMillilitres", "SteamStationIdentity"
		}) {
			output.discard(key);
		}
	}

	@Override
	protected void applyImplicitComponents(DataComponentGetter components) {
		super.applyImplicitComponents(components);
		components.get(DataComponents.CUSTOM_DATA);
		components.get(DataComponents.MAX_STACK_SIZE);
	}
}
