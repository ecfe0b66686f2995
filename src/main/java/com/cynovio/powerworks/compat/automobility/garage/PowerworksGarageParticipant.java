/*
 * Snapshots a vehicle's Powerworks battery and network access as a capsule tag, checks it against
 * a garage transfer request, and writes those parts back while holding a per-vehicle lease.
 * inspectRaw vets a stored tag without an entity. prepare and recover both run acquire, which
 * checks thread, dimension, fence, index, capsule equality and network authority, then opens a
 * Session. Each Session step re-checks that context, lease, game tick, authority and captured
 * capsule still hold. Writes go through a permit tied to the Session, whose requirePermit throws
 * when the session state does not fit the kind of write.
 */
package com.cynovio.powerworks.compat.automobility.garage;

import com.cynovio.powerworks.access.GarageAccessLease;
import com.cynovio.powerworks.access.NetworkSavedData;
import com.cynovio.powerworks.access.VehicleAccessData;
import com.cynovio.powerworks.compat.automobility.VehicleNetworkAccess;
import com.cynovio.powerworks.vehicle.GarageOwnerLifecycle;
import com.cynovio.powerworks.vehicle.GarageQuiescenceIndex;
import com.cynovio.powerworks.vehicle.VehicleGarageGate;

import io.github.foundationgames.automobility.automobile.garage.GarageTransferParticipant;
import io.github.foundationgames.automobility.entity.AutomobileEntity;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

public final class PowerworksGarageParticipant implements GarageTransferParticipant {
	@Override
	public String id() {
		return "powerworks";
	}

	@Override
	public int capsuleVersion() {
		return 1;
	}

	/**
	 * Only STORE, DEPLOY and STORED_TUNE qualify, and only if the engine id is unchanged; a STORE
	 * whose before and after engine ids differ is UNSUPPORTED.
	 */
	static boolean supported(Request r) {
		return (r.operation() == Operation.STORE || r.operation() == Operation.DEPLOY
			|| r.operation() == Operation.STORED_TUNE)
			&& r.beforeEngine().equals(r.afterEngine());
	}

	/**
	 * For these operations acquire returns INVALID_DATA when no expected tag is given, while a
	 * STORE may pass null.
	 */
	static boolean requiresStoredCapsule(Operation operation) {
		return operation == Operation.DEPLOY || operation == Operation.STORED_TUNE;
	}

	@Override
	public Inspection inspectRaw(ServerLevel level, Request r, CompoundTag before) {
		// Thread and dimension are tested before support, so an unsupported request from another
		// dimension reports STALE rather than UNSUPPORTED.
		if (!level.getServer().isSameThread()
			|| !level.dimension().identifier().toString().equals(r.dimension())) {
			return new Inspection(Verdict.STALE, null);
		} else if (!supported(r)) {
			return new Inspection(Verdict.UNSUPPORTED, null);
		}
		var result = GarageOwnerCapsule.inspect(r.vehicle(), before);
		if (result.verdict() != Verdict.READY) return result;
		try {
			// Authority is captured from the capsule's access data only to test it, and the lease
			// is dropped; a SecurityException turns the verdict into STALE.
			captureAuthority(level, r, GarageOwnerCapsule.access(result.capsule()));
			return result;
		} catch (SecurityException denied) {
			return new Inspection(Verdict.STALE, null);
		}
	}

	@Override
	public Preparation prepare(
		Request r, AutomobileEntity car, Fence fence, CompoundTag before
	) {
		return acquire(r, car, fence, before, null);
	}

	@Override
	public Preparation recover(
		Request r, AutomobileEntity car, Fence fence, CompoundTag before,
		Decision decision
	) {
		// Recovery needs both the recorded decision and the prior tag; without either it is STALE.
		if (decision == null || before == null)
			return new Preparation(Verdict.STALE, null);
		return acquire(r, car, fence, before, decision);
	}

	/**
	 * expected is the caller's tag and may be null for STORE; recovering is non-null only on the
	 * recovery path.
	 */
	private Preparation acquire(
		Request r, AutomobileEntity car, Fence fence, CompoundTag expected,
		Decision recovering
	) {
		if (!supported(r)) return new Preparation(Verdict.UNSUPPORTED, null);
		if (!(car instanceof GarageCarrierAccess)
			|| !(car.level() instanceof ServerLevel level)) {
			return new Preparation(Verdict.UNSUPPORTED, null);
		} else if (requiresStoredCapsule(r.operation()) && expected == null) {
			return new Preparation(Verdict.INVALID_DATA, null);
		} else if (!context(r, car, fence) || recovering != null
			&& fence.decisionFor(car, r.transaction(), r.generation()) != recovering) {
			// On recovery, the fence's current decision must equal the one being recovered,
			// otherwise the session is stale.
			return new Preparation(Verdict.STALE, null);
		}
		var index = VehicleGarageGate.index(level.getServer());
		if (index.busy(r.vehicle())) return new Preparation(Verdict.BUSY, null);
		// Only a fresh STORE demands that the entity is still live: if it was removed, or the
		// level maps its UUID to another entity, the result is STALE.
		if (recovering == null && r.operation() == Operation.STORE
			&& (car.isRemoved() || level.getEntity(car.getUUID()) != car))
			return new Preparation(Verdict.STALE, null);
		// The live capture must be valid and, when a tag was supplied, equal to it, so the stored
		// capsule matches the entity.
		CompoundTag before = GarageOwnerCapsule.capture(car);
		if (!GarageOwnerCapsule.valid(r.vehicle(), before)
			|| expected != null && (!GarageOwnerCapsule.valid(r.vehicle(), expected)
				|| !expected.equals(before))) {
			return new Preparation(Verdict.INVALID_DATA, null);
		}
		GarageAccessLease authority;
		try {
			// Unlike inspectRaw, authority here comes from the entity's live access data.
			authority = captureAuthority(
				level, r, ((VehicleNetworkAccess) car).powerworks$getVehicleAccess()
			);
		} catch (SecurityException denied) {
			return new Preparation(Verdict.STALE, null);
		}
		// A null owner means the vehicle could not be leased, reported as BUSY like the earlier
		// check.
		var lease = index.acquire(r.vehicle(), r.transaction(), r.generation());
		if (lease == null) return new Preparation(Verdict.BUSY, null);
		return new Preparation(Verdict.READY, new Session(
			r, car, fence, lease, before, recovering, authority
		));
	}

	/**
	 * Throws SecurityException when capture is refused; authorityCurrent later re-tests the lease
	 * with the same six arguments.
	 */
	private static GarageAccessLease captureAuthority(
		ServerLevel level, Request request, VehicleAccessData access
	) {
		NetworkSavedData data = NetworkSavedData.get(level);
		return GarageAccessLease.capture(
			data, data.registry(), data.available(), request.actor(),
			!access.canAdopt(), access.binding()
		);
	}
	/**
	 * Every check must pass: server thread, matching vehicle, dimension, transaction and
	 * generation, a fence held with a recorded decision, the persistent garage block, and the
	 * carrier's engine id equal to beforeEngine.
	 */
	private static boolean context(Request r, AutomobileEntity c, Fence f) {
		return f != null && c.level() instanceof ServerLevel level
			&& level.getServer().isSameThread()
			&& r.vehicle().equals(c.getUUID())
			&& level.dimension().identifier().toString().equals(r.dimension())
			&& r.transaction().equals(f.transactionId())
			&& r.generation() == f.generation()
			&& f.heldFor(c, r.transaction(), r.generation())
			&& f.decisionFor(c, r.transaction(), r.generation()) != null
			&& VehicleGarageGate.persistentBlocked(c)
			&& c instanceof GarageCarrierAccess carrier
			&& r.beforeEngine().equals(carrier.powerworks$garageEngineId());
	}
	static final class Session implements Prepared {
		private final Request request; private final AutomobileEntity car;
		private final Fence fence; private final GarageQuiescenceIndex<UUID>.Owner lease;
		private final CompoundTag before;
		/**
		 * The permit holds this session, so writes made with it can be checked against this
		 * session's state.
		 */
		private final GarageMutationPermit permit = new GarageMutationPermit(this);
		/**
		 * tick pins the session to the game tick it was made in; closed, mutating and publishing
		 * gate re-entry.
		 */
		private final long tick; private boolean closed, mutating, publishing;
		private final GarageOwnerLifecycle lifecycle;
		private final GarageAccessLease authority;
		/**
		 * Maps by constant name, with null as UNDECIDED; valueOf throws if the lifecycle enum
		 * lacks that name.
		 */
		private static GarageOwnerLifecycle.Decision local(Decision decision) {
			return decision == null ? GarageOwnerLifecycle.Decision.UNDECIDED
				: GarageOwnerLifecycle.Decision.valueOf(decision.name());
		}

		Session(
			Request request, AutomobileEntity car, Fence fence,
			GarageQuiescenceIndex<UUID>.Owner lease, CompoundTag before,
			Decision recovery, GarageAccessLease authority
		) {
			this.request = request; this.car = car; this.fence = fence; this.lease = lease;
			this.before = before.copy(); tick = car.level().getGameTime();
			lifecycle = new GarageOwnerLifecycle(local(recovery));
			this.authority = authority;
		}
		@Override public CompoundTag capsule() { return before.copy(); }
		private Decision decision() { return fence.decisionFor(car, request.transaction(), request.generation()); }
		/**
		 * Because mutating and publishing make this false, an apply or publish entered during a
		 * write returns STALE.
		 */
		private boolean current() {
			return !closed && !mutating && !publishing && context(request, car, fence)
				&& lease.current(request.transaction(), request.generation())
				&& tick == car.level().getGameTime() && authorityCurrent();
		}

		private boolean authorityCurrent() {
			if (!(car.level() instanceof ServerLevel level)
				|| !level.getServer().isSameThread()) return false;
			NetworkSavedData data = NetworkSavedData.get(level);
			var access = ((VehicleNetworkAccess) car).powerworks$getVehicleAccess();
			return authority.current(
				data, data.registry(), data.available(), request.actor(),
				!access.canAdopt(), access.binding()
			);
		}
		/**
		 * writeQuiet writes the snapshot's own battery and access, so intact still holds after a
		 * write.
		 */
		private boolean intact() { return Objects.equals(before, GarageOwnerCapsule.capture(car)); }
		private boolean durable() { return fence.intentDurableFor(car, request.transaction(), request.generation()); }
		@Override public Verdict validateBeforeApply() {
			return current() && durable() && lifecycle.beforeValidation(local(decision())) && intact()
				? Verdict.READY : Verdict.STALE;
		}
		/**
		 * A committed session that has already applied returns READY without writing again;
		 * otherwise the decision must still be UNDECIDED.
		 */
		@Override public Verdict applyQuiet() {
			if (current() && durable() && lifecycle.appliedState()
				&& decision() == Decision.COMMIT && intact()) return Verdict.READY;
			if (decision() != Decision.UNDECIDED || !lifecycle.before(local(decision())))
				return Verdict.STALE;
			if (validateBeforeApply() != Verdict.READY) return Verdict.STALE;
			if (!lifecycle.appliedState()) writeQuiet();
			lifecycle.applied();
			return Verdict.READY;
		}
		@Override public Verdict validateApplied() {
			return current() && durable()
				&& decision() != Decision.ROLLBACK
				&& lifecycle.appliedState()
				&& intact() ? Verdict.READY : Verdict.STALE;
		}
		/**
		 * mutating lets requirePermit accept the setters' non-publication writes; finally clears
		 * it even if a setter throws.
		 */
		private void writeQuiet() {
			mutating = true;
			try {
				GarageCarrierAccess target = (GarageCarrierAccess) car;
				target.powerworks$garageBattery(
					permit, GarageOwnerCapsule.battery(before)
				);
				target.powerworks$garageAccess(
					permit, GarageOwnerCapsule.access(before)
				);
			} finally { mutating = false; }
		}
		/**
		 * The write happens only the first time, so repeated restores are no-ops that still return
		 * READY.
		 */
		@Override public Verdict restoreQuiet() {
			if (!current() || !durable() || !lifecycle.mayRestore(local(decision())) || !intact())
				return Verdict.STALE;
			if (!lifecycle.restoredState()) {
				writeQuiet();
				lifecycle.restored();
			}
			return Verdict.READY;
		}
		/**
		 * d must match the fence decision and be COMMIT or ROLLBACK; an already acknowledged
		 * decision returns READY without publishing again.
		 */
		@Override public Verdict publish(Decision d) {
			if (!current() || !durable() || d != decision()
				|| d != Decision.COMMIT && d != Decision.ROLLBACK
				|| !intact() || !lifecycle.mayPublish(local(d))) return Verdict.STALE;
			if (lifecycle.acknowledged(local(d))) return Verdict.READY;
			publishing = true; try { ((GarageCarrierAccess) car).powerworks$garagePublish(permit); }
			finally { publishing = false; }
			// Everything is re-checked after the publish call, and the lifecycle is acknowledged
			// only if nothing moved.
			if (!current() || !durable()
				|| d != decision() || !intact()) return Verdict.STALE;
			lifecycle.acknowledge(local(d));
			return Verdict.READY;
		}

		/**
		 * A publication needs the publishing flag and a final decision; any other write needs
		 * mutating and a decision other than COMMIT, so a battery write after COMMIT throws.
		 */
		void requirePermit(AutomobileEntity target, boolean publication) {
			if (target != car || closed || !context(request, car, fence)
				|| tick != car.level().getGameTime()
				|| !lease.current(request.transaction(), request.generation())
				|| !durable()
				|| !authorityCurrent()
				|| (publication
					? !publishing || decision() != Decision.COMMIT
						&& decision() != Decision.ROLLBACK
					: !mutating || decision() == Decision.COMMIT))
				throw new IllegalStateException("Stale Garage owner mutation permit");
		}
		/**
		 * Repeated closes return READY; during a write the close is refused as BUSY, and the lease
		 * stays held.
		 */
		@Override public Verdict closeLocal() {
			if (closed) return Verdict.READY;
			if (!(car.level() instanceof ServerLevel level)
				|| !level.getServer().isSameThread()) return Verdict.STALE;
			if (mutating || publishing) return Verdict.BUSY;
			if (!closed) { lease.close(); lifecycle.close(); closed = true; }
			return Verdict.READY;
		}
	}
}
