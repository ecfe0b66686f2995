/*
 * Runs a vehicle charger with a single cable that a player takes from the station and attaches to
 * a parked electric vehicle within reach, after which the station either charges the vehicle
 * battery from the power network or exports battery energy into it. Each network tick follows a
 * fixed order: prepareDemand or prepareOffer captures the target, battery snapshot, access permit,
 * assembly stamp and tick; validateEnergyReceived or validateEnergyUsed rechecks all of them; a
 * commit method applies the battery change at most once per tick; a publish method makes it
 * visible and sets the RUNNING block state. connectionRevision is bumped on every cable or mode
 * change, so a transfer prepared before such a change fails validation. Garage activities opened
 * during preparation and commit stay open until no commit or publication is pending.
 */
package com.cynovio.powerworks.vehicle;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.access.NetworkAccessService;
import com.cynovio.powerworks.access.NetworkBinding;
import com.cynovio.powerworks.access.NetworkPermission;
import com.cynovio.powerworks.access.NetworkSavedData;
import com.cynovio.powerworks.access.PublicChargingPolicy;
import com.cynovio.powerworks.access.VehicleAccessService;
import com.cynovio.powerworks.access.VehicleTransferPermit;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.compat.AutomobilityIntegration;
import com.cynovio.powerworks.compat.automobility.VehicleBatteryAccess;
import com.cynovio.powerworks.compat.automobility.VehicleNetworkAccess;
import com.cynovio.powerworks.network.PowerNetworkController;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class VehicleChargerBlockEntity extends PowerNodeBlockEntity {
	/**
	 * Reach in blocks, always compared squared (36): player and vehicle against the block centre,
	 * and player against vehicle in connectCable.
	 */
	public static final double CABLE_REACH = 6;
	/**
	 * Random per instance, replaced by the saved value on load, and sent to clients in the update
	 * tag.
	 */
	private UUID assemblyId = UUID.randomUUID();
	/**
	 * Stamp captured in prepareTransfer; preparedAssemblyCurrent requires it to still be current
	 * before a positive amount is authorized.
	 */
	private VehicleChargerAssembly.Stamp preparedAssembly;
	/**
	 * True only inside commitEnergyUsed; while set, live() trusts the prepared stamp instead of a
	 * full assembly check, a second commit throws, and abortOffer keeps the Garage activity open.
	 */
	private boolean quietExportCommit;
	/**
	 * holderUuid is set while a player holds the cable and vehicleUuid once it is attached;
	 * takeCable needs both null and connectCable clears the holder, so they are not set together
	 * through these paths.
	 */
	private UUID holderUuid;
	private UUID vehicleUuid;
	/**
	 * Player who attached the cable; access is rechecked for this player on every refresh and
	 * preparation.
	 */
	private UUID cableOperator;
	/**
	 * Permit, public flag and public charging revision recorded by prepareTransfer and rechecked
	 * by validateAccessSelection.
	 */
	private VehicleTransferPermit preparedAccess;
	private long preparedPublicRevision;
	private boolean preparedPublicCharge;

	/**
	 * Owner of the connected vehicle when the prepared transfer is a public charge, otherwise null.
	 */
	public UUID publicRecipient() {
		// target is the entity chosen by the last prepareTransfer, so this reflects the prepared
		// transfer rather than the live cable.
		return preparedPublicCharge && target instanceof VehicleNetworkAccess access
		    ? access.powerworks$getVehicleAccess().binding().owner() : null;
	}

	/**
	 * False on the client, while exporting, when the charger is disabled or its assembly is
	 * incomplete; otherwise the network data must be available, the charger bound to an authorized
	 * network, and that network's public charging policy enabled.
	 */
	public boolean publicCableAvailable() {
		if (!(level instanceof ServerLevel server) || exporting || !enabled() || !live())
			return false;
		NetworkSavedData data = NetworkSavedData.get(server);
		NetworkBinding binding = networkBinding();
		return data.available() && binding != null && binding.authorizedNetwork(data.registry()) != null
		    && data.publicCharging().policy(binding.network()).enabled();
	}

	public boolean permitsPublicCable(ServerPlayer player) {
		// Inside the parentheses && binds first: the cable must be completely free, or the player
		// must be its holder or the one who attached it.
		return inRange(player) && !player.isSpectator() && publicCableAvailable()
		    && (holderUuid == null && vehicleUuid == null || player.getUUID().equals(holderUuid)
		    || player.getUUID().equals(cableOperator));
	}

	/**
	 * Entity network ids of holder and vehicle, -1 when absent; these go to clients in the update
	 * tag.
	 */
	private int holderId = -1;
	private int vehicleId = -1;
	/**
	 * heldSince drives the 45-second hold timeout; preparedRevision is the connectionRevision
	 * copied at preparation.
	 */
	private long heldSince, connectionRevision, preparedRevision;
	private Entity target;
	private TractionBatteryState preparedBattery;
	/**
	 * Game times of the last preparation and commit, -1 when none; equal values mean this tick's
	 * transfer is already committed, which blocks another preparation or commit in that tick.
	 */
	private long preparedTick = -1;
	private long committedTick = -1;
	/**
	 * Per-tick figures shown by showMeter; reset on every preparation and disconnect.
	 */
	private long lastDemand, lastConsumed, lastOffered, lastExported;
	private boolean exporting, preparedExporting, energyPublicationPending, energyPublicationRunning;
	/**
	 * Vehicle whose battery the last commit changed, kept until publishEnergyUsed publishes it.
	 */
	private Entity energyPublicationVehicle;
	/**
	 * Result of validateEnergyReceived, consumed by commitEnergyReceived; -1 tick and amount mean
	 * no selection.
	 */
	private Entity validatedChargeVehicle;
	private TractionBatteryState validatedChargeAfter;
	private long validatedChargeTick = -1;
	private long validatedChargeAmount = -1;
	/**
	 * Suffix of the translation key "status.powerworks.charger." shown by showMeter.
	 */
	private String status = "no_vehicle";
	/**
	 * garageEnergy is opened in prepareTransfer and closed by abortOffer; garageController is
	 * opened by beginGarageControllerCommit.
	 */
	private GarageQuiescenceIndex<UUID>.Activity garageEnergy;
	private GarageQuiescenceIndex<UUID>.Activity garageController;

	/**
	 * Opens a controller-commit Garage activity for the prepared target; fails if a previous
	 * controller activity is still unresolved.
	 */
	public void beginGarageControllerCommit() {
		// When prepareTransfer opened no energy activity, no controller activity is opened either.
		if (garageEnergy == null)
			return;
		if (garageController != null)
			throw new IllegalStateException("Unresolved previous controller payment");
		if (target == null)
			throw new IllegalStateException("Missing prepared Garage energy target");
		garageController = VehicleGarageGate.begin(target, GarageQuiescenceIndex.Kind.CONTROLLER_COMMIT);
	}

	/**
	 * Closes the controller activity after a successful commit; after a failure it stays open.
	 */
	public void finishGarageControllerCommit(boolean successful) {
		// A failed commit leaves the activity set, so the next beginGarageControllerCommit throws
		// and prepareTransfer and loadAdditional keep refusing.
		if (successful && garageController != null) {
			garageController.close();
			garageController = null;
		}
	}

	/**
	 * No-op when no energy activity is open.
	 */
	private void garageStage(GarageQuiescenceIndex.Kind kind) {
		if (garageEnergy != null)
			garageEnergy.stage(kind);
	}

	public VehicleChargerBlockEntity(BlockPos pos, BlockState state) {
		super(Powerworks.CHARGER_ENTITY, pos, state);
		VehicleChargerAssembly.noteCreated(this);
	}

	public UUID assemblyId() { return assemblyId; }

	public ChargerGeometryProfile geometryProfile() {
		// Casts to VehicleChargerBlock, so it throws if the block state belongs to another block.
		return ((VehicleChargerBlock) getBlockState().getBlock()).geometryProfile();
	}
	public Direction facing() { return getBlockState().getValue(VehicleChargerBlock.FACING); }
	public boolean enabled() { return getBlockState().getValue(VehicleChargerBlock.ENABLED); }
	public long lastDemand() { return lastDemand; }
	public long lastConsumed() { return lastConsumed; }
	public long lastOffered() { return lastOffered; }
	public long lastExported() { return lastExported; }
	public boolean exporting() { return exporting; }
	/** Returns the current charger status without refreshing cached cable state. */
	public String status() { return status; }
	public UUID targetVehicleId() { return target == null ? null : target.getUUID(); }

	/**
	 * Ignored on the client, on an incomplete assembly or when the mode is unchanged. The revision
	 * bump makes a transfer prepared in the old mode fail validation. Status becomes no_vehicle
	 * with nothing attached, held while a player holds the cable, and otherwise no_demand when
	 * exporting or no_power when charging.
	 */
	public void setExporting(boolean value) {
		if (!live() || exporting == value)
			return;
		exporting = value;
		++connectionRevision;
		abortOffer();
		lastExported = lastOffered = lastConsumed = lastDemand = 0;
		status = vehicleUuid == null ? holderUuid == null ? "no_vehicle" : "held"
			: exporting ? "no_demand" : "no_power";
		updateRunning(false);
		setChanged();
		level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
	}

	public int cableHolderId() { return holderId; }
	public int connectedVehicleId() { return vehicleId; }
	public UUID cableHolderUuid() { return holderUuid; }
	public UUID connectedVehicleUuid() { return vehicleUuid; }

	/**
	 * Requires the server side, a complete assembly, reach, no spectator mode, and OPERATE on the
	 * charger's network.
	 */
	private boolean operatesStation(ServerPlayer player) {
		return level instanceof ServerLevel server && live() && inRange(player) && !player.isSpectator()
		    && NetworkAccessService.permits(server, this, player.getUUID(), NetworkPermission.OPERATE);
	}

	/**
	 * Also requires OPERATE on the attached vehicle; with no vehicle attached the station check
	 * alone decides, and an attached but unloaded vehicle fails.
	 */
	private boolean operatesEndpoints(ServerPlayer player) {
		if (!operatesStation(player))
			return false;
		if (vehicleUuid == null)
			return true;
		Entity vehicle = ((ServerLevel) level).getEntity(vehicleUuid);
		return vehicle instanceof VehicleNetworkAccess access
		    && VehicleAccessService.permits((ServerLevel) level, access, player.getUUID(), NetworkPermission.OPERATE);
	}

	public boolean disconnectCable(ServerPlayer player) {
		// Endpoint operators, as well as public users who hold or attached this cable, may unplug
		// it.
		if (!operatesEndpoints(player) && !permitsPublicCable(player)) {
			message(player, "vehicle_access_denied");
			return false;
		}
		disconnectCable();
		return true;
	}

	public boolean setExporting(ServerPlayer player, boolean value) {
		if (!operatesEndpoints(player)) {
			message(player, "vehicle_access_denied");
			return false;
		}
		// The permit for the new mode is built only to test that it can be granted; the result is
		// discarded.
		if (vehicleUuid != null) {
			Entity vehicle = ((ServerLevel) level).getEntity(vehicleUuid);
			try {
				accessFor(vehicle, player.getUUID(), value);
			} catch (SecurityException denied) {
				message(player, "vehicle_access_denied");
				return false;
			}
		}
		setExporting(value);
		return true;
	}

	/**
	 * Throws SecurityException on the client, for an entity without vehicle access, a null
	 * operator, or unavailable network data. A charge by an operator lacking OPERATE on the
	 * charger gets a public charge permit while public charging is available; every export, and
	 * every other charge, gets a regular permit in the requested direction.
	 */
	private VehicleTransferPermit accessFor(Entity vehicle, UUID operator, boolean export) {
		if (!(level instanceof ServerLevel server) || !(vehicle instanceof VehicleNetworkAccess access) || operator == null)
			throw new SecurityException("Missing vehicle cable ownership");
		NetworkSavedData data = NetworkSavedData.get(server);
		if (!data.available())
			throw new SecurityException("Locked vehicle authority");
		if (!export && publicCableAvailable() && !NetworkAccessService.permits(server,
		    this, operator, NetworkPermission.OPERATE))
			return VehicleTransferPermit.publicCharge(data.registry(), networkBinding(),
			    access.powerworks$getVehicleAccess().binding(), operator);
		return VehicleTransferPermit.prepare(data.registry(), networkBinding(),
		    access.powerworks$getVehicleAccess().binding(), operator, export);
	}

	private boolean live() {
		// During a quiet export commit the amount 1 forces the stamp check, since nonpositive
		// amounts always pass preparedAssemblyCurrent.
		return level instanceof ServerLevel && (quietExportCommit ? preparedAssemblyCurrent(1)
		    : VehicleChargerAssembly.complete(this));
	}

	private boolean inRange(Entity entity) {
		return entity != null && entity.isAlive() && !entity.isRemoved() && entity.level() == level
		    && entity.position().distanceToSqr(Vec3.atCenterOf(getBlockPos())) <= CABLE_REACH * CABLE_REACH
		    && ((ServerLevel) level).getEntity(entity.getUUID()) == entity;
	}

	private boolean validVehicle(Entity entity) {
		// The chunk coordinates come from shifting block coordinates right by 4, so block x 37
		// lies in chunk 2, and the vehicle's chunk must be loaded now.
		return entity != null && !VehicleGarageGate.blocked(entity) && inRange(entity) && entity instanceof VehicleBatteryAccess access
		    && access.powerworks$isElectricVehicle() && access.powerworks$getBattery() != null
		    && level.getChunkSource().getChunkNow(entity.blockPosition().getX() >> 4,
		    entity.blockPosition().getZ() >> 4) != null;
	}

	private boolean eligible(Entity entity) {
		// Beyond validVehicle, the assembly must be complete, the entity must be the attached
		// vehicle, and it must be parked.
		return live() && validVehicle(entity) && entity.getUUID().equals(vehicleUuid)
		    && ((VehicleBatteryAccess) entity).powerworks$isParked();
	}

	public static void message(Player player, String key) {
		player.sendOverlayMessage(Component.translatable("message.powerworks." + key));
	}

	private void cableMessage(Player player, String key) {
		// Adds the current mode as a translated argument to the message.
		player.sendOverlayMessage(Component.translatable("message.powerworks." + key,
		    Component.translatable("mode.powerworks.charger." + (exporting ? "export_hint" : "charge"))));
	}

	public boolean takeCable(ServerPlayer player) {
		// Refreshing first drops an expired or invalid holder before the busy check.
		refreshCable();
		if (!live() || !inRange(player) || player.isSpectator() || !player.getMainHandItem().isEmpty())
			return false;
		if (!operatesStation(player) && !permitsPublicCable(player)) {
			message(player, "vehicle_access_denied");
			return false;
		}
		if (!AutomobilityIntegration.available()) {
			message(player, "cable_unavailable");
			return false;
		}
		if (holderUuid != null || vehicleUuid != null) {
			message(player, "cable_busy");
			return false;
		}
		// A disabled charger makes publicCableAvailable false, so only station operators reach
		// this point while it is disabled.
		if (!enabled() && operatesStation(player))
			level.setBlock(getBlockPos(), getBlockState().setValue(VehicleChargerBlock.ENABLED, true), Block.UPDATE_CLIENTS);
		ChargingCables.hold(player, this);
		holderUuid = player.getUUID();
		heldSince = level.getGameTime();
		++connectionRevision;
		syncCable(player.getId(), -1);
		// Public users see the policy's per-owner input figure; operators get the mode hint.
		if (publicCableAvailable() && !operatesStation(player)) {
			PublicChargingPolicy policy = NetworkSavedData.get((ServerLevel) level)
			    .publicCharging().policy(networkBinding().network());
			player.sendOverlayMessage(Component.translatable("message.powerworks.public_cable_taken",
			    policy.perOwnerInput()));
		} else cableMessage(player, "cable_taken");
		return true;
	}

	public boolean connectCable(ServerPlayer player, Entity vehicle) {
		refreshCable();
		// Only the current holder, with an empty main hand and in reach, may attach the cable.
		if (!live() || !player.getUUID().equals(holderUuid) || !inRange(player) || player.isSpectator()
		    || !player.getMainHandItem().isEmpty())
			return false;
		// The vehicle must also be within 6 blocks of the player, not only of the station.
		if (!validVehicle(vehicle) || player.distanceToSqr(vehicle) > CABLE_REACH * CABLE_REACH) {
			message(player, "cable_invalid_target");
			return false;
		}
		try {
			accessFor(vehicle, player.getUUID(), exporting);
		} catch (SecurityException denied) {
			message(player, "vehicle_access_denied");
			return false;
		}
		if (!((VehicleBatteryAccess) vehicle).powerworks$canConnectCable()) {
			message(player, "cable_park_first");
			return false;
		}
		// The vehicle is claimed before the holder is released, so a failed claim leaves the cable
		// in the player's hand.
		if (!ChargingCables.claim(vehicle, this)) {
			message(player, "cable_busy");
			return false;
		}
		ChargingCables.releaseHolder(this);
		holderUuid = null;
		vehicleUuid = vehicle.getUUID();
		cableOperator = player.getUUID();
		++connectionRevision;
		syncCable(-1, vehicle.getId());
		cableMessage(player, "cable_connected");
		return true;
	}

	/**
	 * Detaches and clears prepared state, figures and RUNNING. The revision changes only when
	 * something was attached. garageEnergy and committedTick are left untouched.
	 */
	public void disconnectCable() {
		ChargingCables.release(this);
		if (holderUuid != null || vehicleUuid != null)
			++connectionRevision;
		holderUuid = vehicleUuid = null;
		cableOperator = null;
		preparedAccess = null;
		preparedAssembly = null;
		target = null;
		preparedBattery = null;
		lastExported = lastOffered = lastConsumed = lastDemand = 0;
		status = "no_vehicle";
		syncCable(-1, -1);
		updateRunning(false);
	}

	/**
	 * Client side is a no-op; an incomplete assembly drops the cable. A held cable is dropped when
	 * the holder is gone, out of reach, a spectator, without station or public permission, holding
	 * an item, or has held it for 900 ticks (45 s at 20 ticks per second). An attached cable is
	 * dropped when the vehicle is invalid or a permit can no longer be granted for cableOperator
	 * in the current mode. Otherwise the current entity id is resynced.
	 */
	public void refreshCable() {
		if (!(level instanceof ServerLevel server))
			return;
		if (!live()) {
			disconnectCable();
			return;
		}
		if (holderUuid != null) {
			Entity holder = server.getEntity(holderUuid);
			if (!(holder instanceof ServerPlayer player) || !inRange(player) || player.isSpectator()
			    || !operatesStation(player) && !permitsPublicCable(player)
			    || !player.getMainHandItem().isEmpty()
			    || level.getGameTime() - heldSince >= 20 * 45) disconnectCable();
			else syncCable(holder.getId(), -1);
		} else if (vehicleUuid != null) {
			Entity vehicle = server.getEntity(vehicleUuid);
			if (!validVehicle(vehicle)) {
				disconnectCable();
				return;
			}
			try {
				accessFor(vehicle, cableOperator, exporting);
			} catch (SecurityException denied) {
				disconnectCable();
				return;
			}
			syncCable(-1, vehicle.getId());
		} else syncCable(-1, -1);
	}

	public void validateCableAtEndTick() {
		// Adds the eligibility check, including being parked, which refreshCable does not apply.
		refreshCable();
		if (vehicleUuid != null && level instanceof ServerLevel server && !eligible(server.getEntity(vehicleUuid)))
			disconnectCable();
	}

	/**
	 * Ids are stored even off the server or while unloaded; block state and client updates happen
	 * only when this is the loaded block entity at its position. A client update is sent when the
	 * ids or the CONNECTED state changed.
	 */
	private void syncCable(int holder, int vehicle) {
		boolean changed = holderId != holder || vehicleId != vehicle;
		holderId = holder;
		vehicleId = vehicle;
		if (!(level instanceof ServerLevel) || isRemoved()
		    || level.getChunkSource().getChunkNow(getBlockPos().getX() >> 4, getBlockPos().getZ() >> 4) == null
		    || level.getBlockEntity(getBlockPos()) != this)
			return;
		boolean attached = holder >= 0 || vehicle >= 0;
		if (getBlockState().getValue(VehicleChargerBlock.CONNECTED) != attached) {
			level.setBlock(getBlockPos(), getBlockState().setValue(VehicleChargerBlock.CONNECTED, attached), Block.UPDATE_CLIENTS);
			changed = true;
		}
		if (changed)
			level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		VehicleChargerAssembly.publishParts(this);
	}

	@Override
	public void serverTick() {
		// Only the entity the assembly resolves for this position writes PUBLIC, and resolve is
		// checked again after availability is computed and before the write.
		if (level instanceof ServerLevel && !isRemoved()
		    && VehicleChargerAssembly.resolve(level, getBlockPos()) == this) {
			boolean available = publicCableAvailable();
			if (VehicleChargerAssembly.resolve(level, getBlockPos()) == this
			    && getBlockState().getValue(VehicleChargerBlock.PUBLIC) != available)
				level.setBlock(getBlockPos(), getBlockState().setValue(VehicleChargerBlock.PUBLIC, available), Block.UPDATE_CLIENTS);
		}
		refreshCable();
		super.serverTick();
		VehicleChargerAssembly.publishParts(this);
	}

	@Override
	public void setRemoved() {
		// Drops endpoints and bumps the revision so any prepared transfer fails validation, before
		// the base removal runs.
		ChargingCables.release(this);
		holderUuid = vehicleUuid = null;
		holderId = vehicleId = -1;
		cableOperator = null;
		preparedAccess = null;
		preparedAssembly = null;
		++connectionRevision;
		super.setRemoved();
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

	/**
	 * Only entity ids, mode and assembly id reach clients; UUIDs and permits stay on the server.
	 */
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		tag.putInt("CableHolderId", holderId);
		tag.putInt("CableVehicleId", vehicleId);
		tag.putBoolean("Exporting", exporting);
		tag.putString("ChargerAssembly", assemblyId.toString());
		return tag;
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		// Loading is refused while Garage energy work is still unresolved.
		if (garageEnergy != null || garageController != null || energyPublicationPending)
			throw new IllegalStateException("Cannot replace charger state with unresolved Garage energy resources");
		super.loadAdditional(input);
		ChargingCables.release(this);
		vehicleUuid = holderUuid = null;
		cableOperator = null;
		preparedAccess = null;
		preparedAssembly = null;
		try {
			// A missing or malformed id makes fromString throw, so a fresh random id is used.
			assemblyId = UUID.fromString(input.getStringOr("ChargerAssembly", ""));
		} catch (IllegalArgumentException malformed) {
			assemblyId = UUID.randomUUID();
		}
		target = null;
		preparedBattery = null;
		committedTick = preparedTick = -1;
		clearChargeSelection();
		energyPublicationVehicle = null;
		energyPublicationRunning = energyPublicationPending = false;
		lastExported = lastOffered = lastConsumed = lastDemand = 0;
		// Loading invalidates any previously prepared transfer.
		++connectionRevision;
		exporting = input.getBooleanOr("Exporting", false);
		status = "no_vehicle";
		// saveAdditional here writes no entity ids, so these come only from the client update tag
		// and default to -1 otherwise.
		holderId = input.getIntOr("CableHolderId", -1);
		vehicleId = input.getIntOr("CableVehicleId", -1);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		// Cable endpoints are not saved, so a reload leaves the cable detached.
		output.putBoolean("Exporting", exporting);
		output.putString("ChargerAssembly", assemblyId.toString());
	}

	private boolean prepareTransfer() {
		// Refused while a Garage activity or publication is unresolved.
		if (garageEnergy != null || garageController != null || energyPublicationPending) {
			status = "vehicle_busy";
			return false;
		}
		refreshCable();
		// State is reset and tick, revision and mode are stamped before any early return, so
		// validation after a failed preparation still compares against this tick.
		lastExported = lastOffered = lastConsumed = lastDemand = 0;
		target = null;
		preparedBattery = null;
		preparedAccess = null;
		preparedAssembly = null;
		preparedPublicCharge = false;
		preparedTick = level == null ? -1 : level.getGameTime();
		preparedRevision = connectionRevision;
		preparedExporting = exporting;
		if (!AutomobilityIntegration.available()) {
			status = "unavailable";
			return false;
		}
		// committedTick equal to the new tick means this tick already committed, so no second
		// transfer is prepared.
		if (!live() || committedTick == preparedTick)
			return false;
		preparedAssembly = VehicleChargerAssembly.capture(this);
		if (preparedAssembly == null)
			return false;
		if (vehicleUuid == null) {
			status = holderUuid == null ? "no_vehicle" : "held";
			return false;
		}
		Entity candidate = ((ServerLevel) level).getEntity(vehicleUuid);
		if (candidate == null || VehicleGarageGate.blocked(candidate))
			return false;
		// The activity is opened before the eligibility check and stays open on the failure paths
		// below until abortOffer closes it.
		garageEnergy = VehicleGarageGate.begin(candidate,
		    exporting ? GarageQuiescenceIndex.Kind.PREPARED_EXPORT
		        : GarageQuiescenceIndex.Kind.PREPARED_PAYMENT);
		if (!eligible(candidate)) {
			disconnectCable();
			// disconnectCable just bumped the revision; copying it again keeps a zero-amount
			// validation in this tick valid.
			preparedRevision = connectionRevision;
			return false;
		}
		target = candidate;
		// target stays set when disabled, so showMeter still reads the battery.
		if (!enabled()) {
			status = "disabled";
			return false;
		}
		preparedBattery = ((VehicleBatteryAccess) candidate).powerworks$getBattery();
		try {
			preparedAccess = accessFor(candidate, cableOperator, exporting);
		} catch (SecurityException denied) {
			status = "access_denied";
			return false;
		}
		// Record whether this is a public charge and the public charging revision it was prepared under.
		NetworkSavedData data = NetworkSavedData.get((ServerLevel) level);
		// Public when charging by an operator without OPERATE on the charger, matching the permit
		// kind accessFor chose.
		preparedPublicCharge = !exporting && !NetworkAccessService.permits((ServerLevel) level, this,
		    cableOperator, NetworkPermission.OPERATE);
		preparedPublicRevision = data.publicCharging().revision();
		return true;
	}

	public long prepareDemand() {
		// Charging only; demand is the amount the snapshot battery can accept, and 0 means full.
		if (!prepareTransfer() || exporting)
			return 0;
		lastDemand = TractionCharge.offer(preparedBattery);
		status = lastDemand == 0 ? "full" : "no_power";
		return lastDemand;
	}

	public long prepareOffer() {
		// Export only; 0 from the discharge offer means the battery is at its reserve.
		if (!prepareTransfer() || !exporting)
			return 0;
		if (!canExport(target)) {
			status = "vehicle_busy";
			return 0;
		}
		lastOffered = TractionDischarge.offer(preparedBattery);
		status = lastOffered == 0 ? "reserve" : "no_demand";
		return lastOffered;
	}

	private boolean canExport(Entity vehicle) {
		// Exports only from a vehicle that neither consumed drive energy nor regenerated in its
		// last reported tick.
		return eligible(vehicle) && vehicle instanceof VehicleBatteryAccess access
			&& access.powerworks$getLastDriveConsumed() == 0 && access.powerworks$getLastRegenerated() == 0;
	}

	private void validateTransaction(long amount, long limit, boolean export) {
		// Requires the preparation tick, no commit yet, 0 ≤ amount ≤ limit, an unchanged mode and
		// an unchanged revision. Prepared at tick 100 with demand 500, validating 600 at tick 100
		// or 300 at tick 101 both throw.
		if (!(level instanceof ServerLevel) || preparedTick != level.getGameTime()
		    || committedTick == preparedTick || amount < 0 || amount > limit
		    || preparedExporting != export || exporting != export || preparedRevision != connectionRevision)
			throw new IllegalStateException("Invalid or repeated vehicle energy transaction");
		// A positive amount also needs the charger enabled and the eligible target's battery to
		// equal the snapshot.
		if (amount > 0 && (!enabled() || target == null || !eligible(target) || preparedBattery == null
		    || !preparedBattery.equals(((VehicleBatteryAccess) target).powerworks$getBattery())))
			throw new IllegalStateException("Reserved vehicle changed before network commit");
		validateAccessSelection(amount);
	}

	/** Throws if the prepared vehicle, access permit or public charging state changed since preparation. */
	public void validateAccessSelection(long amount) {
		// A nonpositive amount moves no energy and skips every check.
		if (amount <= 0)
			return;
		if (target == null || VehicleGarageGate.blocked(target))
			throw new SecurityException("Garage fenced vehicle before payment");
		if (!preparedAssemblyCurrent(amount)
		    || preparedAccess == null || target == null || !eligible(target)
		    || !(target instanceof VehicleNetworkAccess access) || preparedTick != level.getGameTime()
		    || preparedRevision != connectionRevision || preparedExporting != exporting || !enabled()
		    || preparedBattery == null || !preparedBattery.equals(((VehicleBatteryAccess)
		    target).powerworks$getBattery()))
			throw new SecurityException("Vehicle endpoint changed before payment");
		// The permit must still match the current network and vehicle bindings.
		preparedAccess.requireCurrent(networkBinding(), access.powerworks$getVehicleAccess().binding());
		// A public charge also fails when public charging was switched off or its policy revision
		// moved on since preparation.
		if (preparedPublicCharge && (!publicCableAvailable() || (NetworkSavedData.get((ServerLevel)
		    level).publicCharging().revision() != preparedPublicRevision)))
			throw new SecurityException("Public charging changed before payment");
	}

	/** Detects physical edits before a cached endpoint can authorize committed energy. */
	public boolean preparedAssemblyCurrent(long amount) {
		// Nonpositive amounts always pass; otherwise a stamp must exist and still be current.
		return amount <= 0 || preparedAssembly != null && preparedAssembly.current();
	}

	public void validateEnergyReceived(long consumed) {
		// Clearing first means a failed validation leaves no selection, so the matching commit
		// then throws.
		clearChargeSelection();
		if (energyPublicationPending)
			throw new IllegalStateException("Vehicle transfer still awaits publication");
		validateTransaction(consumed, lastDemand, false);
		if (consumed > 0) {
			// The whole consumed amount must fit the reserved battery.
			TractionBatteryState.Change charge = TractionCharge.receive(preparedBattery, consumed);
			// A partial fit, such as 300 consumed but only 250 accepted, throws instead of
			// committing.
			if (charge.moved() != consumed)
				throw new IllegalStateException("Reserved vehicle changed before network commit");
			// Remember the validated result for commitEnergyReceived.
			validatedChargeVehicle = target;
			validatedChargeAfter = charge.after();
		}
		// Recorded even for zero, so a zero commit still finds a matching selection.
		validatedChargeTick = preparedTick;
		validatedChargeAmount = consumed;
		garageStage(GarageQuiescenceIndex.Kind.VALIDATED_CHARGE);
	}

	public void onEnergyReceived(long consumed) {
		// Commits and publishes in one step.
		commitEnergyReceived(consumed);
		publishEnergyReceived();
	}

	/**
	 * Applies the validated charge once; visible updates are deferred until publishEnergyReceived.
	 */
	public void commitEnergyReceived(long consumed) {
		if (validatedChargeVehicle != null)
			VehicleGarageGate.requireOpen(validatedChargeVehicle);
		// The controller must report this exact commit, the selection must come from this tick
		// with the same amount, nothing may be committed yet, the revision and charging mode must
		// be unchanged, and a positive amount needs the validated vehicle still as target.
		if (!PowerNetworkController.isCommittingEnergyReceived(this, consumed)
		    || validatedChargeTick < 0 || validatedChargeTick != preparedTick
		    || validatedChargeAmount != consumed || committedTick == preparedTick
		    || preparedRevision != connectionRevision || preparedExporting || exporting
		    || consumed > 0 && (target != validatedChargeVehicle || validatedChargeAfter == null))
			throw new IllegalStateException("Vehicle charge has no matching validated payment selection");
		// From here a second commit throws and a preparation in this tick returns false.
		committedTick = preparedTick;
		lastConsumed = consumed;
		garageStage(GarageQuiescenceIndex.Kind.QUIET_DEBIT);
		if (consumed > 0) {
			((VehicleBatteryAccess) validatedChargeVehicle).powerworks$receiveBatteryForNetwork(preparedBattery, validatedChargeAfter);
			energyPublicationVehicle = validatedChargeVehicle;
			status = "charging";
		}
		clearChargeSelection();
		// Publication stays pending until publishEnergyUsed runs.
		energyPublicationRunning = consumed > 0;
		energyPublicationPending = true;
		garageStage(GarageQuiescenceIndex.Kind.PENDING_PUBLICATION);
	}

	public void publishEnergyReceived() {
		publishEnergyUsed();
	}

	/**
	 * Resets to the "no selection" values that commitEnergyReceived rejects.
	 */
	private void clearChargeSelection() {
		validatedChargeVehicle = null;
		validatedChargeAfter = null;
		validatedChargeAmount = -1;
		validatedChargeTick = -1;
	}

	public void validateEnergyUsed(long used) {
		// No selection is stored for exports; commitEnergyUsed recomputes the same discharge from
		// the snapshot.
		if (energyPublicationPending)
			throw new IllegalStateException("Vehicle debit still awaits publication");
		validateTransaction(used, lastOffered, true);
		// The whole used amount must be dischargeable from the reserved battery.
		if (used > 0
		    && (!canExport(target) || TractionDischarge.discharge(preparedBattery, used).moved() != used))
			throw new IllegalStateException("Reserved vehicle export changed before network commit");
	}

	public void onEnergyUsed(long used) {
		commitEnergyUsed(used);
		publishEnergyUsed();
	}

	public void commitEnergyUsed(long used) {
		// Guards against reentry; the finally block clears the flag even when validation throws.
		if (quietExportCommit)
			throw new IllegalStateException("Reentrant vehicle export commit");
		quietExportCommit = true;
		try {
			validateEnergyUsed(used);
			garageStage(GarageQuiescenceIndex.Kind.QUIET_DEBIT);
			if (used > 0) {
				// Apply the already validated discharge.
				((VehicleBatteryAccess) target).powerworks$setBatteryForNetwork(preparedBattery,
				    TractionDischarge.discharge(preparedBattery, used).after());
				energyPublicationVehicle = target;
				status = "exporting";
			}
			committedTick = preparedTick;
			lastExported = used;
			// RUNNING becomes true on publication only when energy actually moved.
			energyPublicationRunning = used > 0;
			energyPublicationPending = true;
			garageStage(GarageQuiescenceIndex.Kind.PENDING_PUBLICATION);
		} finally {
			quietExportCommit = false;
		}
	}

	public void publishEnergyUsed() {
		// No-op unless a commit left a publication pending; the Garage must be open for the
		// changed vehicle before it is published.
		if (!energyPublicationPending)
			return;
		Entity vehicle = energyPublicationVehicle;
		boolean running = energyPublicationRunning;
		if (vehicle != null)
			VehicleGarageGate.requireOpen(vehicle);
		if (vehicle instanceof VehicleBatteryAccess access)
			access.powerworks$publishNetworkBattery();
		// The energy activity is not closed here; a later abortOffer closes it once nothing is
		// pending.
		updateRunning(running);
		energyPublicationVehicle = null;
		energyPublicationRunning = energyPublicationPending = false;
	}

	/**
	 * Drops the snapshot, stamp, tick and selection; target and permit remain until the next
	 * preparation.
	 */
	public void abortOffer() {
		preparedBattery = null;
		preparedAssembly = null;
		preparedTick = -1;
		clearChargeSelection();
		// The Garage activity stays open while a commit or publication is still pending.
		if (!energyPublicationPending && !quietExportCommit && garageEnergy != null) {
			garageEnergy.close();
			garageEnergy = null;
		}
	}

	public void networkStopped() {
		// Publishing any pending commit first lets abortOffer close the Garage activity.
		publishEnergyReceived();
		clearChargeSelection();
		target = null;
		preparedBattery = null;
		preparedTick = -1;
		preparedAssembly = null;
		abortOffer();
		lastExported = lastOffered = lastConsumed = lastDemand = 0;
		status = "network_limit";
		updateRunning(false);
	}

	/**
	 * Writes RUNNING only when this is the loaded block entity for a charger block and the value
	 * differs, but always publishes the parts.
	 */
	private void updateRunning(boolean running) {
		if (level != null && !isRemoved() && getBlockState().getBlock() instanceof VehicleChargerBlock
		    && level.getChunkSource().getChunkNow(getBlockPos().getX() >> 4, getBlockPos().getZ() >> 4) != null
		    && level.getBlockEntity(getBlockPos()) == this
		    && getBlockState().getValue(VehicleChargerBlock.RUNNING) != running)
			level.setBlock(getBlockPos(), getBlockState().setValue(VehicleChargerBlock.RUNNING, running), Block.UPDATE_CLIENTS);
		VehicleChargerAssembly.publishParts(this);
	}

	@Override
	public void showMeter(Player player) {
		super.showMeter(player);
		// Reads the live battery of the prepared target and shows exported or consumed energy
		// according to the mode.
		TractionBatteryState battery = target instanceof VehicleBatteryAccess access ? access.powerworks$getBattery() : null;
		player.sendSystemMessage(Component.translatable("message.powerworks.charger_status",
			Component.translatable("mode.powerworks.charger." + (exporting ? "export" : "charge")),
			Component.translatable("status.powerworks.charger." + status),
			exporting ? lastExported : lastConsumed,
			battery == null ? 0 : battery.stored(),
			battery == null ? 0 : battery.capacity(),
			battery == null ? 0 : TractionDischarge.reserve(battery)));
	}
}
