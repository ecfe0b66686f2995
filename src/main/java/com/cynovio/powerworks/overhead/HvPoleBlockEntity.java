/*
 * A pole block entity that keeps up to four links to other poles, each an End holding the other
 * pole's position, that pole's random identity and the coil units paid for the span.
 * OverheadWires.use adds links to both poles at once. Every 20 ticks serverTick checks each link
 * against the other pole and drops and refunds links that are no longer mutual. Removing the pole
 * unlinks both sides. Identity and links are saved and synced to clients, while the wire metrics
 * are reset by OverheadWires.spans, added to by recordWire and reported by showMeter.
 */
package com.cynovio.powerworks.overhead;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.distribution.OverheadWire;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class HvPoleBlockEntity extends PowerNodeBlockEntity {
	/**
	 * Links match on both position and identity, so a link to a pole that was replaced at the same
	 * position no longer matches the new pole.
	 */
	private UUID identity = UUID.randomUUID();
	/**
	 * addLink keeps this sorted by packed position and caps it at four.
	 */
	private final List<End> ends = new ArrayList<>();

	private int activeWires;
	private long wireLoss;

	public HvPoleBlockEntity(BlockPos pos, BlockState state) {
		super(Powerworks.HV_POLE_ENTITY, pos, state);
	}

	public UUID identity() {
		return identity;
	}

	public List<End> wires() {
		// Returns a copy, so callers such as serverTick and OverheadWires.use can remove links
		// while they iterate over it.
		return List.copyOf(ends);
	}

	public boolean hasLink(BlockPos other, UUID identity) {
		return ends.stream().anyMatch(end -> end.pos().equals(other) && end.identity().equals(identity));
	}

	public boolean addLink(HvPoleBlockEntity other, int paidUnits) {
		// Fails on a fifth link or a duplicate of the same position and identity, leaving the list
		// unchanged.
		if (ends.size() >= 4 || hasLink(other.getBlockPos(), other.identity())) {
			return false;
		}

		// Stores an immutable copy because the passed position may be mutable.
		this.ends.add(new End(other.getBlockPos().immutable(), other.identity(), paidUnits));
		this.ends.sort(Comparator.comparingLong(end -> end.pos().asLong()));
		return true;
	}

	/**
	 * Marks the entity changed and syncs clients only if a link was actually removed. The quiet
	 * variant lets callers batch several removals before one sync.
	 */
	public End removeLink(BlockPos other, UUID identity) {
		End removed = removeLinkQuietly(other, identity);
		if (removed != null) {
			changed();
		}
		return removed;
	}

	public End removeLinkQuietly(BlockPos other, UUID identity) {
		for (int index = 0; index < ends.size(); index++) {
			End end = ends.get(index);
			if (end.pos().equals(other) && end.identity().equals(identity)) {
				ends.remove(index);
				return end;
			}
		}

		return null;
	}

	/**
	 * Flag 2 sends the block update to clients without notifying neighbouring blocks.
	 */
	public void changed() {
		setChanged();
		if (this.level != null) {
			this.level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 2);
		}
	}

	public void refund(End end) {
		// Drops coils only on the server. A null End from a failed removal, or zero paid units,
		// drops nothing.
		if (this.level instanceof ServerLevel && end != null && end.paidUnits() > 0) {
			Block.popResource(this.level, getBlockPos(), new ItemStack(Powerworks.HV_WIRE_COIL, end.paidUnits()));
		}
	}

	@Override
	public void serverTick() {
		// Link checks run once every 20 ticks, offset by packed position so that poles spread over
		// different ticks. For example, position value 5 at game time 15 gives floorMod(20, 20) =
		// 0, so that pole checks on that tick. floorMod keeps the result non-negative for negative
		// positions.
		if (!(this.level instanceof ServerLevel serverLevel)
				|| Math.floorMod(serverLevel.getGameTime() + getBlockPos().asLong(), 20) != 0) {
			super.serverTick();
			return;
		}

		for (End end : wires()) {
			LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(end.pos().getX() >> 4,
					end.pos().getZ() >> 4);
			// A link to an unloaded chunk cannot be checked, so it is kept.
			if (chunk == null) {
				continue;
			}

			BlockEntity endEntity = chunk.getBlockEntity(end.pos(), LevelChunk.EntityCreationType.CHECK);
			// Keeps the link if the block there is a pole whose entity is not created yet, or if
			// the entity has the stored identity and links back to this pole. Any other case
			// removes the link and refunds its coils.
			if (endEntity == null && chunk.getBlockState(end.pos()).getBlock() instanceof HvPoleBlock
					|| endEntity instanceof HvPoleBlockEntity otherPole
							&& otherPole.identity().equals(end.identity())
							&& otherPole.hasLink(getBlockPos(), identity)) {
				continue;
			}

			refund(removeLink(end.pos(), end.identity()));
		}

		super.serverTick();
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		if (this.level instanceof ServerLevel serverLevel) {
			// Snapshots and then clears the links, so each End is handled once here.
			List<End> removedLinks = wires();
			this.ends.clear();
			for (End end : removedLinks) {
				HvPoleBlockEntity other = OverheadWires.loadedPole(serverLevel, end.pos());
				if (other != null && other.identity().equals(end.identity())) {
					// The partner drops its reciprocal End and refunds what it stored, and this
					// pole refunds its own End. Only the lower-position pole stores paid units, so
					// a span's coils drop once.
					other.refund(other.removeLink(getBlockPos(), identity));
				}
				refund(end);
			}
		}

		super.preRemoveSideEffects(pos, state);
	}

	public void resetWireMetrics() {
		this.activeWires = 0;
		this.wireLoss = 0;
	}

	@Override
	public void resetMetrics(long time) {
		super.resetMetrics(time);
		resetWireMetrics();
	}

	public void recordWire(long loss) {
		this.activeWires++;
		this.wireLoss += loss;
	}

	@Override
	public void showMeter(Player player) {
		super.showMeter(player);
		player.sendSystemMessage(Component.translatable("message.powerworks.hv_wire.meter", activeWires,
				ends.size(), wireLoss));
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return saveCustomOnly(registries);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putString("PoleIdentity", identity.toString());
		ValueOutput.ValueOutputList list = output.childrenList("OverheadWires");
		for (End end : ends) {
			ValueOutput value = list.addChild();
			value.putInt("X", end.pos().getX());
			value.putInt("Y", end.pos().getY());
			value.putInt("Z", end.pos().getZ());
			value.putString("Identity", end.identity().toString());
			value.putInt("PaidUnits", end.paidUnits());
		}

		output.putInt("ActiveOverheadWires", activeWires);
		output.putLong("LastOverheadLoss", wireLoss);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		try {
			// A missing key keeps the current identity. A malformed one gets a fresh random
			// identity, which other poles' links no longer match.
			identity = UUID.fromString(input.getStringOr("PoleIdentity", identity.toString()));
		} catch (IllegalArgumentException invalidIdentity) {
			identity = UUID.randomUUID();
		}

		ends.clear();
		activeWires = 0;
		wireLoss = 0;
		for (ValueInput value : input.childrenListOrEmpty("OverheadWires")) {
			// Enforces the four-link cap on loaded data as well.
			if (ends.size() >= 4) {
				break;
			}

			BlockPos target = new BlockPos(value.getIntOr("X", getBlockPos().getX()),
					value.getIntOr("Y", getBlockPos().getY()), value.getIntOr("Z", getBlockPos().getZ()));
			// Drops stored spans that OverheadWire rejects for this pair of points.
			if (!OverheadWire.validSpan(OverheadWires.point(getBlockPos()), OverheadWires.point(target))) {
				continue;
			}

			try {
				// A missing or malformed identity throws IllegalArgumentException, and the catch
				// below skips that entry.
				UUID otherIdentity = UUID.fromString(value.getStringOr("Identity", ""));
				if (hasLink(target, otherIdentity)) {
					continue;
				}

				// Only the end with the lower position holds the paid cable.
				int maximumPaid = getBlockPos().asLong() < target.asLong()
						? new OverheadWire(OverheadWires.point(getBlockPos()), OverheadWires.point(target))
								.cableCost()
						: 0;
				// Clamps paid units to 0..cableCost on the lower end and to 0 on the higher end,
				// so loaded data cannot refund more than the span costs.
				ends.add(new End(target, otherIdentity,
						Math.clamp(value.getIntOr("PaidUnits", 0), 0, maximumPaid)));
			} catch (IllegalArgumentException ignored) {
			}
		}
	}

	@Override
	public void removeComponentsFromTag(ValueOutput output) {
		super.removeComponentsFromTag(output);
		// Keeps identity and link data out of this output along with the base class's removals.
		output.discard("PoleIdentity");
		output.discard("OverheadWires");
	}

	public record End(BlockPos pos, UUID identity, int paidUnits) {
	}
}
