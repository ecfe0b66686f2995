/*
 * Keeps a power switch node's gate state, built from a stored control mode, an
 * invalid-configuration flag, the block's OPEN property and a redstone signal sampled at most once
 * per game tick. refreshSignal caches the signal along with the tick it was read, and
 * observedSignal trusts that cache only within the same tick. configure and toggleMaster both
 * require a live switch and a nearby, permitted, non-spectating player. Each of them invalidates
 * the cached signal and the inherited metrics, then resamples. GateSnapshot lets callers check
 * later that nothing feeding the gate has changed. Save and load keep the mode, revision and
 * invalid flag under a version key.
 */
package com.cynovio.powerworks.block;

import com.mojang.serialization.Codec;
import com.cynovio.powerworks.access.NetworkAccessService;
import com.cynovio.powerworks.access.NetworkPermission;
import com.cynovio.powerworks.energy.RedstoneSwitchMode;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class EnergySwitchBlockEntity extends PowerNodeBlockEntity {
	private RedstoneSwitchMode mode = RedstoneSwitchMode.MANUAL;
	private boolean invalidConfiguration;
	private long configRevision;
	/**
	 * -1 means there is no usable reading; signalTick holds the game tick of the last sample, or
	 * -1 when there is none.
	 */
	private int signal = -1;
	private long signalTick = -1L;
	/**
	 * Starts true so that nothing is trusted until the first sample has been taken.
	 */
	private boolean signalDirty = true;

	public EnergySwitchBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }
	public RedstoneSwitchMode controlMode() { return mode; }
	public boolean invalidConfiguration() { return invalidConfiguration; }
	public long configRevision() { return configRevision; }
	public boolean masterOpen() { return getBlockState().getValue(EnergySwitchBlock.OPEN); }
	/**
	 * A signal read at tick 100 reads as -1 at tick 101 until refreshSignal samples again.
	 */
	public int observedSignal() { return level == null || signalDirty || signalTick != level.getGameTime() ? -1 : signal; }
	public RedstoneSwitchMode.State gateState() { return mode.evaluate(masterOpen(), invalidConfiguration, observedSignal()); }
	public boolean permitsConnection() { return gateState().permitsConnection(); }
	/**
	 * Unlike gateState, this ignores the tick, so a clean sample from an earlier tick still
	 * counts.
	 */
	public RedstoneSwitchMode.State sampledGateState() { return mode.evaluate(masterOpen(), invalidConfiguration, signalDirty ? -1 : signal); }
	/**
	 * All three ticks must be one and the same non-negative tick, which invalidateObservation
	 * breaks by setting them to -1.
	 */
	public boolean observationMatchesMetrics() { return !signalDirty && signalTick >= 0L && signalTick == liveMetricsTick() && signalTick == metrics().tick(); }

	public boolean liveSwitch() {
		if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()
				|| isRemoved() || !(getBlockState().getBlock() instanceof EnergySwitchBlock)) return false;
		// Shifting by 4 turns block coordinates into chunk coordinates, and getChunkNow gives null
		// for a chunk that is not loaded.
		LevelChunk chunk = server.getChunkSource().getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
		// Live only while this is the block entity registered in its loaded chunk.
		return chunk != null && chunk.getBlockEntities().get(worldPosition) == this;
	}

	private boolean mayUse(ServerPlayer actor, NetworkPermission permission) {
		// 64.0 is 8 squared, so the player must be within 8 blocks of the block's centre.
		return actor.level() == level && !actor.isSpectator() && liveSwitch()
				&& actor.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= 64.0D
				&& NetworkAccessService.permits(actor.level(), this, actor.getUUID(), permission);
	}

	public boolean canManage(ServerPlayer actor) { return mayUse(actor, NetworkPermission.MANAGE); }

	public boolean openSettings(ServerPlayer actor) {
		if (!canManage(actor)) return false;
		actor.openMenu(new SimpleMenuProvider((id, inventory, player) -> new EnergySwitchMenu(id, inventory, this),
				Component.translatable("gui.powerworks.switch.title")));
		// Reports success only if the player's open menu really became an EnergySwitchMenu.
		return actor.containerMenu instanceof EnergySwitchMenu;
	}

	public boolean configure(ServerPlayer actor, RedstoneSwitchMode requested) {
		if (requested == null || !canManage(actor)) return false;
		// Choosing the current valid mode succeeds without a revision bump, while choosing the
		// same mode under an invalid flag still clears the flag.
		if (requested == mode && !invalidConfiguration) return true;
		// The revision stops at Long.MAX_VALUE instead of wrapping to a negative value, which
		// loadAdditional would mark invalid.
		if (configRevision == Long.MAX_VALUE) return false;
		mode = requested;
		invalidConfiguration = false;
		configRevision++;
		// This makes refreshSignal below take a new sample even if one was already taken this
		// tick.
		invalidateObservation();
		setChanged();
		refreshSignal();
		return true;
	}

	public boolean toggleMaster(ServerPlayer actor) {
		if (!mayUse(actor, NetworkPermission.OPERATE)) return false;
		BlockState state = getBlockState();
		// Block.UPDATE_ALL notifies neighbours and sends the new OPEN value to clients.
		level.setBlock(worldPosition, state.setValue(EnergySwitchBlock.OPEN, !masterOpen()), Block.UPDATE_ALL);
		invalidateObservation();
		setChanged();
		refreshSignal();
		return true;
	}

	private void invalidateObservation() {
		resetMetrics(-1L);
		signalTick = -1L;
		signalDirty = true;
	}

	public void markSignalDirty() {
		invalidateObservation();
	}

	public void refreshSignal() {
		if (!liveSwitch()) {
			// Not live: drop the cached signal.
			signal = -1;
			signalTick = -1L;
			return;
		}
		long now = level.getGameTime();
		// Unless dirty, the signal is sampled at most once per tick.
		if (!signalDirty && signalTick == now) return;
		// MANUAL mode never reads redstone, so its signal stays -1.
		int next = mode == RedstoneSwitchMode.MANUAL ? -1 : sampleLoadedSignal((ServerLevel) level);
		// A changed signal discards the metrics gathered under the old one.
		if (signal != next) resetMetrics(-1L);
		signal = next;
		signalTick = now;
		signalDirty = false;
	}

	private int sampleLoadedSignal(ServerLevel server) {
		// Every chunk covering the 13 positions within Manhattan distance 2 must be loaded, or the
		// result is -1. Because + binds tighter than >>, a block at x=15 with dx=1 checks chunk
		// 16>>4 = 1.
		for (int dx = -2; dx <= 2; dx++)
			for (int dz = -2; dz <= 2; dz++)
				if (Math.abs(dx) + Math.abs(dz) <= 2
						&& server.getChunkSource().getChunkNow(
								worldPosition.getX() + dx >> 4, worldPosition.getZ() + dz >> 4) == null)
					return -1;
		int observed = server.getBestNeighborSignal(worldPosition);
		// Values outside the redstone range 0 to 15 are treated as no reading.
		return observed < 0 || observed > 15 ? -1 : observed;
	}

	@Override
	public void serverTick() {
		// Sampling first lets the parent tick see this tick's signal.
		refreshSignal();
		super.serverTick();
	}

	/**
	 * Record equality compares all six fields, so any change in mode, flag, revision, master,
	 * signal or state makes a snapshot stale.
	 */
	public record GateSnapshot(RedstoneSwitchMode mode, boolean invalid, long revision,
			boolean masterOpen, int signal, RedstoneSwitchMode.State state) {}

	public GateSnapshot snapshotGate() {
		// Resample the signal before taking the snapshot.
		refreshSignal();
		return currentGateSnapshot();
	}

	private GateSnapshot currentGateSnapshot() {
		return new GateSnapshot(mode, invalidConfiguration, configRevision, masterOpen(),
				observedSignal(), gateState());
	}

	public boolean gateSnapshotCurrent(GateSnapshot snapshot) {
		if (snapshot == null || !liveSwitch()) return false;
		// Force a fresh sample so the comparison uses the current neighbor signal.
		signalDirty = true;
		return snapshot.equals(snapshotGate());
	}

	/**
	 * Takes no new sample and fails if this tick has not been sampled.
	 */
	public boolean gateSnapshotUnchanged(GateSnapshot snapshot) {
		return snapshot != null && liveSwitch()
				&& !signalDirty && signalTick == level.getGameTime()
				&& snapshot.equals(currentGateSnapshot());
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Resetting first means a tag without switch keys loads as a valid MANUAL switch at
		// revision 0.
		mode = RedstoneSwitchMode.MANUAL;
		invalidConfiguration = false;
		configRevision = 0L;
		// Codec.PASSTHROUGH detects a key whatever its type.
		boolean present = input.read("RedstoneSwitchVersion", Codec.PASSTHROUGH).isPresent()
				|| input.read("RedstoneSwitchMode", Codec.PASSTHROUGH).isPresent()
				|| input.read("RedstoneSwitchRevision", Codec.PASSTHROUGH).isPresent()
				|| input.read("RedstoneSwitchInvalid", Codec.PASSTHROUGH).isPresent();
		if (present) {
			Optional<RedstoneSwitchMode> parsed = RedstoneSwitchMode.fromSavedName(
					input.getStringOr("RedstoneSwitchMode", ""));
			long revision = input.getLongOr("RedstoneSwitchRevision", -1L);
			// A wrong version, unknown mode, negative revision or non-boolean invalid flag marks
			// the configuration invalid.
			boolean invalidFlagPresent = input.read("RedstoneSwitchInvalid", Codec.PASSTHROUGH).isPresent();
			invalidConfiguration = input.getIntOr("RedstoneSwitchVersion", -1) != 1
					|| parsed.isEmpty() || revision < 0L
					|| invalidFlagPresent
							&& input.read("RedstoneSwitchInvalid", Codec.BOOL).isEmpty()
					|| input.getBooleanOr("RedstoneSwitchInvalid", false);
			mode = parsed.orElse(RedstoneSwitchMode.MANUAL);
			configRevision = Math.max(0L, revision);
		}
		// The signal is resampled after loading.
		signal = -1;
		signalTick = -1L;
		signalDirty = true;
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		// The version written here is the one loadAdditional requires.
		output.putInt("RedstoneSwitchVersion", 1);
		output.putString("RedstoneSwitchMode", mode.name());
		output.putLong("RedstoneSwitchRevision", configRevision);
		output.putBoolean("RedstoneSwitchInvalid", invalidConfiguration);
	}

	@Override
	public void removeComponentsFromTag(ValueOutput output) {
		super.removeComponentsFromTag(output);
		// Removes the four switch keys from the output on top of the parent's removals.
		for (String key : List.of("RedstoneSwitchVersion", "RedstoneSwitchMode",
				"RedstoneSwitchRevision", "RedstoneSwitchInvalid"))
			output.discard(key);
	}
}
