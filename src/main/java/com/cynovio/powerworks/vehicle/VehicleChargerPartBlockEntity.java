/*
 * Records which charger a placed charger part belongs to, as the charger's block position plus its
 * assembly id, and keeps that link across saves and on clients. A part starts unbound. It is bound
 * once, on the server thread, by the exact charger the assembly resolves at that position, and
 * afterwards it accepts only that same charger again. The link is written to saved data and to the
 * client update tag under the same four keys, and loading keeps it only when all four keys are
 * present and valid.
 */
package com.cynovio.powerworks.vehicle;

import com.cynovio.powerworks.Powerworks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class VehicleChargerPartBlockEntity extends BlockEntity {
	private BlockPos anchor;
	/**
	 * Both fields are null together or set together, because bind and loadAdditional only ever
	 * assign them as a pair.
	 */
	private UUID assemblyId;

	public VehicleChargerPartBlockEntity(BlockPos pos, BlockState state) {
		super(Powerworks.CHARGER_PART_ENTITY, pos, state);
		VehicleChargerAssembly.noteCreated(this);
	}

	public BlockPos anchor() {
		return anchor;
	}

	public UUID assemblyId() {
		return assemblyId;
	}

	public void bind(VehicleChargerBlockEntity charger) {
		// Binding is refused off the server thread, for a removed charger or one in another level,
		// and unless the assembly lookup at the charger's position returns this very object.
		if (!(level instanceof ServerLevel serverLevel) || !serverLevel.getServer().isSameThread()
				|| charger == null || charger.getLevel() != level || charger.isRemoved()
				|| VehicleChargerAssembly.resolve(level, charger.getBlockPos()) != charger)
			throw new IllegalStateException("Only the exact server charger may bind a newly placed part");
		if (anchor == null && assemblyId == null) {
			anchor = charger.getBlockPos().immutable();
			assemblyId = charger.assemblyId();
			setChanged();
			return;
		}
		// Rebinding with the same position and id does nothing, so repeated binds by the owning
		// charger are harmless.
		if (charger.getBlockPos().equals(anchor) && charger.assemblyId().equals(assemblyId))
			return;
		throw new IllegalStateException("A foreign charger part cannot be rebound");
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Both fields are cleared first, so a tag that fails any check leaves the part unbound
		// instead of keeping earlier values.
		assemblyId = null;
		anchor = null;
		String raw = input.getStringOr("ChargerAssemblyId", "");
		try {
			UUID parsed = UUID.fromString(raw);
			// Only the canonical text form is kept. fromString also accepts shortened forms such
			// as 1-1-1-1-1, whose toString differs, and those are dropped.
			if (!parsed.toString().equals(raw))
				return;
			// Integer.MIN_VALUE marks a missing coordinate, so a stored coordinate of exactly that
			// value also leaves the part unbound.
			int x = input.getIntOr("ChargerAnchorX", Integer.MIN_VALUE);
			int y = input.getIntOr("ChargerAnchorY", Integer.MIN_VALUE);
			int z = input.getIntOr("ChargerAnchorZ", Integer.MIN_VALUE);
			if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE || z == Integer.MIN_VALUE)
				return;
			anchor = new BlockPos(x, y, z);
			assemblyId = parsed;
		} catch (IllegalArgumentException ignored) {
		}
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		if (anchor == null || assemblyId == null)
			return;
		output.putString("ChargerAssemblyId", assemblyId.toString());
		output.putInt("ChargerAnchorX", anchor.getX());
		output.putInt("ChargerAnchorY", anchor.getY());
		output.putInt("ChargerAnchorZ", anchor.getZ());
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		if (anchor == null || assemblyId == null)
			return tag;
		tag.putString("ChargerAssemblyId", assemblyId.toString());
		tag.putInt("ChargerAnchorX", anchor.getX());
		tag.putInt("ChargerAnchorY", anchor.getY());
		tag.putInt("ChargerAnchorZ", anchor.getZ());
		return tag;
	}
}
