/*
 * Block entity shared by every power node kind. It holds the node's energy store, its network
 * access binding, a battery's module identity and bank claim, and the latest network samples shown
 * by the meter. Each server tick may mark a regenerated module id dirty, may refresh connection
 * shapes on a staggered 20-tick cycle, and then passes the node to PowerNetworkController.collect.
 * The bank claim and access binding may only change on the server thread. Loading keeps access
 * values that fail to parse so they are written back unchanged, while metrics, solar and wind
 * samples always start empty.
 */
package com.cynovio.powerworks.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.access.NetworkBinding;
import com.cynovio.powerworks.access.NetworkSavedData;
import com.cynovio.powerworks.bank.BatteryBankService;
import com.cynovio.powerworks.energy.EnergyStorage;
import com.cynovio.powerworks.energy.EnergyStore;
import com.cynovio.powerworks.energy.StationaryBatterySpec;
import com.cynovio.powerworks.energy.VoltageTier;
import com.cynovio.powerworks.network.PowerNetworkController;
import com.cynovio.powerworks.redstone.BatteryComparatorSignal;
import com.cynovio.powerworks.wind.WindTurbineBlockEntity;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class PowerNodeBlockEntity extends BlockEntity {
	public static final long BATTERY_CAPACITY = 64L * 1024L;
	public static final long BATTERY_TRANSFER = 64L;

	private final EnergyStore energy;
	private boolean networkLimited;
	private NetworkBinding networkBinding;
	private Dynamic<?> rejectedAccessNetwork;
	private Dynamic<?> rejectedAccessOwner;
	private boolean unresolvedAccess;
	private Metrics metrics = Metrics.EMPTY;
	private SolarConditions solarConditions = SolarConditions.EMPTY;
	private WindTurbineBlockEntity windTurbine;
	private String windStatus = "NOT_SAMPLED";
	private boolean needsConnectionRefresh = true;
	private UUID batteryModuleId = UUID.randomUUID();
	private UUID bankControllerId;
	private BlockPos bankControllerPos;
	private boolean bankUnresolved;
	private boolean needsModuleIdentitySave;
	private int lastAnalogOutput = -1;

	public PowerNodeBlockEntity(BlockPos pos, BlockState state) {
		this(Powerworks.ENERGY_NODE, pos, state);
	}

	protected PowerNodeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
		// The kind and tier come from the block in the constructor's state. A battery gets the
		// stationary battery store; every other node gets a store starting at 0 with 64/64 limits,
		// in its block's tier, or LV if the block is not a PowerNodeBlock.
		boolean battery = state.getBlock() instanceof PowerNodeBlock node
				&& node.kind() == PowerNodeBlock.Kind.BATTERY;
		VoltageTier tier = state.getBlock() instanceof PowerNodeBlock node ? node.tier() : VoltageTier.LV;
		this.energy = battery ? StationaryBatterySpec.createStore()
				: new EnergyStore(0L, 64L, 64L, tier);
	}

	public PowerNodeBlock.Kind kind() {
		return ((PowerNodeBlock) getBlockState().getBlock()).kind();
	}

	public EnergyStore energy() {
		return this.energy;
	}

	public EnergyStorage storage() {
		return this.energy;
	}

	public boolean stationaryStorage() {
		return kind() == PowerNodeBlock.Kind.BATTERY || kind() == PowerNodeBlock.Kind.BATTERY_BANK;
	}

	/**
	 * This is nonzero only for a BATTERY that is not removed, read on the server thread, and that
	 * is the instance BatteryBankService reports as loaded at this position. Any other case reads
	 * 0.
	 */
	public int analogOutputSignal() {
		if (this.level instanceof ServerLevel server
				&& server.getServer().isSameThread()
				&& !isRemoved()
				&& kind() == PowerNodeBlock.Kind.BATTERY
				&& BatteryBankService.loaded(server, getBlockPos()) == this) {
			return BatteryComparatorSignal.signal(energy.stored(), energy.capacity());
		}
		return 0;
	}

	/**
	 * This gate admits BATTERY_BANK as well, but analogOutputSignal returns 0 for that kind, so a
	 * bank's cached value settles at 0. Comparators are notified only when the value changes;
	 * lastAnalogOutput starts at -1 and is reset to -1 on load, so the first publish notifies for
	 * any nonnegative signal.
	 */
	public int publishAnalogOutputSignal() {
		if (!(this.level instanceof ServerLevel server)
				|| !server.getServer().isSameThread()
				|| isRemoved()
				|| !stationaryStorage()
				|| BatteryBankService.loaded(server, getBlockPos()) != this) {
			return 0;
		}
		int signal = analogOutputSignal();
		if (this.lastAnalogOutput != signal) {
			this.lastAnalogOutput = signal;
			notifyLoadedComparators(server);
		}
		return signal;
	}

	// Updates comparators next to this block or behind an adjacent solid block, in loaded chunks only.
	private void notifyLoadedComparators(ServerLevel server) {
		Block source = getBlockState().getBlock();
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			BlockPos adjacent = this.worldPosition.relative(direction);
			// Shifting right by 4 gives the 16-block chunk coordinate and rounds negatives down,
			// so x = -1 gives chunk -1. getChunkNow returns null for an unloaded chunk, so the
			// chunk is skipped instead of being loaded.
			LevelChunk chunk = server.getChunkSource()
					.getChunkNow(adjacent.getX() >> 4, adjacent.getZ() >> 4);
			if (chunk == null) continue;
			BlockState state = chunk.getBlockState(adjacent);
			if (state.is(Blocks.COMPARATOR)) {
				server.neighborChanged(state, adjacent, source, null, false);
			} else if (state.isRedstoneConductor(server, adjacent)) {
				BlockPos behind = adjacent.relative(direction);
				LevelChunk second = server.getChunkSource()
						.getChunkNow(behind.getX() >> 4, behind.getZ() >> 4);
				if (second == null) continue;
				BlockState target = second.getBlockState(behind);
				if (target.is(Blocks.COMPARATOR)) {
					server.neighborChanged(target, behind, source, null, false);
				}
			}
		}
	}

	public UUID batteryModuleId() {
		return this.batteryModuleId;
	}

	public UUID bankControllerId() {
		return this.bankControllerId;
	}

	public BlockPos bankControllerPos() {
		return this.bankControllerPos;
	}

	public boolean bankUnresolved() {
		return this.bankUnresolved;
	}

	/**
	 * This is false while the claim is unresolved and false when no bank is stored, because equals
	 * against a null field fails.
	 */
	public boolean claimedBy(UUID bank, BlockPos pos) {
		return !this.bankUnresolved && bank.equals(this.bankControllerId) && pos.equals(this.bankControllerPos);
	}

	/**
	 * This also throws for any kind other than BATTERY, even on the server thread, so the
	 * module-identity methods below work only for single batteries.
	 */
	private void requireModuleThread() {
		if (!(this.level instanceof ServerLevel server)
				|| !server.getServer().isSameThread()
				|| kind() != PowerNodeBlock.Kind.BATTERY) {
			throw new IllegalStateException("Module identity requires the server thread");
		}
	}

	/**
	 * A placed module gets a fresh id and no claim, so a newly placed battery never inherits a
	 * bank link. setChanged makes sure the new id is saved.
	 */
	public void initializePlacedModule() {
		requireModuleThread();
		this.batteryModuleId = UUID.randomUUID();
		this.clearBankClaimQuietly();
		this.setChanged();
	}

	/**
	 * "Quietly" means no setChanged, so the caller must mark the entity dirty. A null bank throws
	 * here. The position is stored as an immutable copy so a mutable position from the caller
	 * cannot move later.
	 */
	public void setBankClaimQuietly(UUID bank, BlockPos pos) {
		requireModuleThread();
		this.bankControllerId = Objects.requireNonNull(bank);
		this.bankControllerPos = pos.immutable();
		this.bankUnresolved = false;
	}

	public void clearBankClaimQuietly() {
		requireModuleThread();
		this.bankControllerId = null;
		this.bankControllerPos = null;
		this.bankUnresolved = false;
	}

	public NetworkBinding networkBinding() {
		return this.networkBinding;
	}

	/**
	 * Adoption is allowed only when there is no binding and no access data from load that failed
	 * to parse.
	 */
	public final boolean canAdoptLegacy() {
		return this.networkBinding == null && !this.unresolvedAccess;
	}

	public void setNetworkBinding(NetworkBinding binding) {
		if (this.level instanceof ServerLevel server) {
			NetworkSavedData.requireThread(server);
			setNetworkBindingQuietly(binding);
			setChanged();
		} else throw new IllegalStateException("Device ownership is server-owned");
	}

	/**
	 * Setting any binding, null included, drops the kept rejected values and the unresolved flag,
	 * so the next save no longer writes the old unparsable data.
	 */
	public final void setNetworkBindingQuietly(NetworkBinding binding) {
		if (this.level instanceof ServerLevel server) {
			NetworkSavedData.requireThread(server);
			this.networkBinding = binding;
			this.rejectedAccessNetwork = null;
			this.rejectedAccessOwner = null;
			this.unresolvedAccess = false;
		} else throw new IllegalStateException("Device ownership is server-owned");
	}

	public boolean networkLimited() {
		return this.networkLimited;
	}

	/**
	 * This is not marked dirty, and loadAdditional resets it to false instead of reading the saved
	 * NetworkLimited key.
	 */
	public void setNetworkLimited(boolean value) {
		this.networkLimited = value;
	}

	public Metrics metrics() {
		return this.metrics;
	}

	/**
	 * The value is -1 until setMetrics or resetMetrics runs, and it is reset to -1 on every load.
	 */
	private long liveMetricsTick = -1L;

	public long liveMetricsTick() {
		return this.liveMetricsTick;
	}

	public void setMetrics(Metrics metrics) {
		this.metrics = metrics;
		this.liveMetricsTick = metrics.tick();
	}

	/**
	 * A lamp starts with a demand of 2; every other kind starts at 0. The solar and wind samples
	 * are cleared too, so the meter shows nothing stale until they are sampled again.
	 */
	public void resetMetrics(long tick) {
		this.liveMetricsTick = tick;
		this.metrics = new Metrics(tick, 0L, kind() == PowerNodeBlock.Kind.LAMP ? 2L : 0L,
				0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
		this.solarConditions = SolarConditions.EMPTY;
		this.windTurbine = null;
		this.windStatus = "NOT_SAMPLED";
	}

	public void setSolarConditions(SolarConditions value) {
		this.solarConditions = value;
	}

	public SolarConditions solarConditions() {
		return this.solarConditions;
	}

	public String windStatus() {
		return this.windStatus;
	}

	public WindTurbineBlockEntity windTurbine() {
		return this.windTurbine;
	}

	public void setWindTurbine(WindTurbineBlockEntity turbine, String status) {
		this.windTurbine = turbine;
		this.windStatus = status;
	}

	public void showMeter(Player player) {
		EnergyStorage storage = storage();
		// A storage that is not available, such as a bank whose state is unknown, gets one message
		// and nothing else.
		if (!storage.available()) {
			player.sendSystemMessage(Component.translatable("message.powerworks.bank_unknown"));
			return;
		}
		PowerNodeBlock block = (PowerNodeBlock) getBlockState().getBlock();
		// Transformers show the direction, STEP_UP as "LV -> HV" and any other transformer as "HV
		// -> LV". Every other block shows its tier name.
		String tier = block.transformer() ? kind() == PowerNodeBlock.Kind.STEP_UP ? "LV -> HV"
				: "HV -> LV" : block.tier().name();
		player.sendSystemMessage(Component.translatable("message.powerworks.meter",
				block.getName(), tier, storage.stored(), storage.capacity(), this.metrics.generated(),
				this.metrics.demand(), this.metrics.transferred(), this.metrics.loss(), this.metrics.tick()));
		if (block.transformer()) {
			player.sendSystemMessage(Component.translatable("message.powerworks.transformer_flow",
					this.metrics.transformerInput(), this.metrics.transformerOutput()));
		}
		if (block.solar() && solarConditions.sampled()) {
			player.sendSystemMessage(Component.translatable("message.powerworks.solar_conditions",
					Math.round(solarConditions.daylight() * 100.0), Math.round(solarConditions.skyExposure() * 100.0),
					Math.round(solarConditions.rain() * 100.0), Math.round(solarConditions.thunder() * 100.0),
					Math.round(solarConditions.seasonFactor() * 100.0),
					Math.round(solarConditions.effectiveFactor() * 100.0)));
		}
		if (kind() == PowerNodeBlock.Kind.WIND_BASE) {
			if (this.windTurbine != null) this.windTurbine.showMeter(player);
			else player.sendSystemMessage(Component.translatable("message.powerworks.wind_status",
					Component.translatable("status.powerworks.wind." + this.windStatus.toLowerCase(
							Locale.ROOT))));
		}
		if (this.networkLimited) player.sendSystemMessage(Component.translatable("message.powerworks.network_limit"));
	}

	public void serverTick() {
		if (!(this.level instanceof ServerLevel server) || this.isRemoved()) return;
		// loadAdditional sets this flag when it had to generate a new module id, and the first
		// tick then marks the entity dirty so that id is saved.
		if (this.needsModuleIdentitySave) {
			this.needsModuleIdentitySave = false;
			this.setChanged();
		}
		// floorMod staggers refreshes by position and stays nonnegative for negative packed
		// positions. For example, game time 105 and asLong -5 give 100 mod 20 = 0, so that block
		// refreshes this tick. The flag forces one refresh on the first tick after construction or
		// load.
		if (this.needsConnectionRefresh || Math.floorMod(server.getGameTime()
				+ getBlockPos().asLong(), 20L) == 0L) {
			BlockState current = getBlockState();
			BlockState refreshed = current;
			if (current.getBlock() instanceof ConnectedSolarPanelBlock panel) {
				refreshed = panel.refreshConnections(current, server, getBlockPos());
			} else if (current.getBlock() instanceof SolarPanelRackBlock rack) {
				refreshed = rack.refreshConnections(current, server, getBlockPos());
			} else if (current.getBlock() instanceof ConnectedCableBlock cable) {
				refreshed = cable.refreshConnections(current, server, getBlockPos());
			}
			// refreshConnections results are compared by identity, so the world is written only
			// when a different state came back.
			if (refreshed != current) server.setBlock(getBlockPos(), refreshed, Block.UPDATE_CLIENTS);
			this.needsConnectionRefresh = false;
		}
		PowerNetworkController.collect(server, this);
	}

	public void setPowered(boolean powered) {
		// Only a lamp reacts, and the block is rewritten only when LIT actually changes, which
		// avoids redundant client updates.
		if (kind() != PowerNodeBlock.Kind.LAMP || this.level == null || isRemoved()) return;
		BlockState state = getBlockState();
		if (state.getValue(ElectricLampBlock.LIT) != powered) {
			this.level.setBlock(getBlockPos(), state.setValue(ElectricLampBlock.LIT, powered),
					Block.UPDATE_CLIENTS);
		}
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		// These caches are reset before anything else so the first comparator publish and metrics
		// tick after a load are treated as new.
		this.lastAnalogOutput = -1;
		this.liveMetricsTick = -1L;
		super.loadAdditional(input);
		this.networkBinding = NetworkBinding.parse(input.getStringOr("AccessNetwork", ""),
				input.getStringOr("AccessOwner", "")).orElse(null);
		// The raw values are read as passthrough Dynamics, so malformed access data can be written
		// back exactly as found.
		this.rejectedAccessNetwork = input.read("AccessNetwork", Codec.PASSTHROUGH).orElse(null);
		this.rejectedAccessOwner = input.read("AccessOwner", Codec.PASSTHROUGH).orElse(null);
		// Access counts as unresolved when no binding parsed and either the saved flag is set or
		// some access value was present. A parsed binding discards the raw copies.
		this.unresolvedAccess = this.networkBinding == null && (input.getBooleanOr("AccessUnresolved", false)
				|| this.rejectedAccessNetwork != null || this.rejectedAccessOwner != null);
		if (this.networkBinding != null) {
			this.rejectedAccessNetwork = null;
			this.rejectedAccessOwner = null;
		}
		this.energy.restoreStored(input.getLongOr("StoredEnergy", 0L));
		if (kind() == PowerNodeBlock.Kind.BATTERY) {
			// When the stored id does not parse, the battery gets a random id and saves it on its
			// first tick.
			try {
				this.batteryModuleId = UUID.fromString(input.getStringOr("BatteryModuleId", ""));
			} catch (IllegalArgumentException legacy) {
				this.batteryModuleId = UUID.randomUUID();
				this.needsModuleIdentitySave = true;
			}
			this.bankControllerId = null;
			this.bankControllerPos = null;
			this.bankUnresolved = input.getBooleanOr("BatteryBankUnresolved", false);
			boolean hasId = input.read("BatteryBankId", Codec.PASSTHROUGH).isPresent();
			boolean hasPos = input.read("BatteryBankPosition", Codec.PASSTHROUGH).isPresent();
			// A claim is attempted only if either key exists, and both must parse. A missing or
			// non-long position makes orElseThrow fail, which clears the claim and marks it
			// unresolved.
			if (hasId || hasPos) {
				try {
					this.bankControllerId = UUID.fromString(input.getStringOr("BatteryBankId", ""));
					this.bankControllerPos = BlockPos.of(input.read("BatteryBankPosition",
					Codec.LONG).orElseThrow());
				} catch (RuntimeException malformed) {
					this.bankControllerId = null;
					this.bankControllerPos = null;
					this.bankUnresolved = true;
				}
			}
		}
		// Samples, wind state and the network limit are never restored from the Last* keys; they
		// start empty until the network samples again.
		this.metrics = Metrics.EMPTY;
		this.solarConditions = SolarConditions.EMPTY;
		this.windTurbine = null;
		this.windStatus = "NOT_SAMPLED";
		this.needsConnectionRefresh = true;
		this.networkLimited = false;
	}

	@Override
	protected void applyImplicitComponents(DataComponentGetter components) {
		super.applyImplicitComponents(components);
		if (kind() == PowerNodeBlock.Kind.BATTERY) {
			components.get(DataComponents.CUSTOM_DATA);
			components.get(DataComponents.MAX_STACK_SIZE);
		}
	}

	@Override
	public void removeComponentsFromTag(ValueOutput output) {
		super.removeComponentsFromTag(output);
		output.discard("AccessNetwork");
		output.discard("AccessOwner");
		output.discard("AccessUnresolved");
		if (kind() == PowerNodeBlock.Kind.BATTERY) {
			output.discard("StoredEnergy");
			for (String key : List.of("BatteryModuleId", "BatteryBankId",
					"BatteryBankPosition", "BatteryBankUnresolved")) output.discard(key);
		}
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		// A valid binding is saved as two UUID strings. Otherwise, an unresolved one writes its
		// flag plus whichever raw values were kept, so the data survives another save and load.
		if (this.networkBinding != null) {
			output.putString("AccessNetwork", this.networkBinding.network().toString());
			output.putString("AccessOwner", this.networkBinding.owner().toString());
		} else if (this.unresolvedAccess) {
			output.putBoolean("AccessUnresolved", true);
			if (this.rejectedAccessNetwork != null) {
				output.store("AccessNetwork", Codec.PASSTHROUGH, this.rejectedAccessNetwork);
			}
			if (this.rejectedAccessOwner != null) {
				output.store("AccessOwner", Codec.PASSTHROUGH, this.rejectedAccessOwner);
			}
		}
		output.putLong("StoredEnergy", this.energy.stored());
		if (kind() == PowerNodeBlock.Kind.BATTERY) {
			output.putString("BatteryModuleId", this.batteryModuleId.toString());
			// The claim is written only when both its id and position are set. The unresolved flag
			// is always written for a battery.
			if (this.bankControllerId != null && this.bankControllerPos != null) {
				output.putString("BatteryBankId", this.bankControllerId.toString());
				output.putLong("BatteryBankPosition", this.bankControllerPos.asLong());
			}
			output.putBoolean("BatteryBankUnresolved", this.bankUnresolved);
		}
		// These Last* values are written on every save for a readout of the latest sample;
		// loadAdditional does not read them back.
		output.putLong("LastSampleGameTime", this.metrics.tick());
		output.putLong("LastGeneration", this.metrics.generated());
		output.putLong("LastDemand", this.metrics.demand());
		output.putLong("LastConsumed", this.metrics.consumed());
		output.putLong("LastTransferred", this.metrics.transferred());
		output.putLong("LastLoss", this.metrics.loss());
		output.putLong("LastInput", this.metrics.input());
		output.putLong("LastOutput", this.metrics.output());
		output.putLong("LastCharged", this.metrics.charged());
		output.putLong("LastDischarged", this.metrics.discharged());
		output.putLong("LastTransformerInput", this.metrics.transformerInput());
		output.putLong("LastTransformerOutput", this.metrics.transformerOutput());
		output.putBoolean("NetworkLimited", this.networkLimited);
		if (kind() == PowerNodeBlock.Kind.WIND_BASE) {
			output.putString("LastWindStatus", this.windStatus);
			output.putLong("LastWindTowerHeight", this.windTurbine == null ? 0L : this.windTurbine.lastTowerHeight());
			// Ratios are stored as rounded permille, so a wind strength of 0.4567 is saved as 457.
			// Without a linked turbine, the height and ratios are saved as 0.
			output.putLong("LastWindPermille", this.windTurbine == null ? 0L
					: Math.round(this.windTurbine.lastWindStrength() * 1000.0));
			output.putLong("LastWindExposurePermille", this.windTurbine == null ? 0L
					: Math.round(this.windTurbine.lastExposure() * 1000.0));
		}
		// Solar fields are written only for solar blocks, in raw doubles and again as rounded
		// permille for the season and sky-exposure factors.
		if (((PowerNodeBlock) getBlockState().getBlock()).solar()) {
			output.putBoolean("LastSolarSampled", this.solarConditions.sampled());
			output.putDouble("LastSolarDaylight", this.solarConditions.daylight());
			output.putDouble("LastSolarSkyExposure", this.solarConditions.skyExposure());
			output.putDouble("LastSolarRain", this.solarConditions.rain());
			output.putDouble("LastSolarThunder", this.solarConditions.thunder());
			output.putDouble("LastSolarSeasonFactor", this.solarConditions.seasonFactor());
			output.putDouble("LastSolarEffectiveFactor", this.solarConditions.effectiveFactor());
			output.putLong("LastSeasonPermille", Math.round(this.solarConditions.seasonFactor() * 1_000.0));
			output.putString("LastSeasonStatus", this.solarConditions.seasonStatus());
			output.putLong("LastSkyExposurePermille", Math.round(this.solarConditions.skyExposure() * 1_000.0));
		}
	}

	/**
	 * A tick of -1 marks a node that has never been sampled; setMetrics copies the tick into
	 * liveMetricsTick.
	 */
	public record Metrics(long tick, long generated, long demand, long consumed, long transferred,
			long loss, long input, long output, long charged, long discharged,
			long transformerInput, long transformerOutput) {
		static final Metrics EMPTY = new Metrics(-1L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
	}

	/**
	 * An unsampled value has sampled set to false, so showMeter skips the solar line.
	 */
	public record SolarConditions(boolean sampled, double daylight, double skyExposure, double rain,
			double thunder, double seasonFactor, double effectiveFactor, String seasonStatus) {
		static final SolarConditions EMPTY = new SolarConditions(false, 0.0, 0.0, 0.0, 0.0,
				0.0, 0.0, "NOT_SAMPLED");
	}
}
