/*
 * Connects Powerworks traction-battery and vehicle-access data to Automobility's garage
 * engine-swap transaction. previewRaw and planRaw check the server thread, dimension, actor, both
 * engine ids and the item stacks, then hand off to PowerworksEngineOwnerPlan; planRaw also
 * requires that the actor passes the access check. prepare and recover both go through acquire,
 * which re-checks the exchange and the fence, captures an access lease, then locks the car and
 * every battery id involved before returning a Session. The Session checks context again at every
 * step of apply or restore, then publish, and closeLocal releases what acquire took.
 */
package com.cynovio.powerworks.compat.automobility.garage;

import com.cynovio.powerworks.access.GarageAccessLease;
import com.cynovio.powerworks.access.NetworkSavedData;
import com.cynovio.powerworks.access.VehicleAccessData;
import com.cynovio.powerworks.compat.automobility.AutomobilityBridge;
import com.cynovio.powerworks.compat.automobility.VehicleBatteryAccess;
import com.cynovio.powerworks.compat.automobility.VehicleNetworkAccess;
import com.cynovio.powerworks.vehicle.GarageQuiescenceIndex;
import com.cynovio.powerworks.vehicle.TractionBatteryState;
import com.cynovio.powerworks.vehicle.VehicleGarageGate;

import io.github.foundationgames.automobility.automobile.AutomobileEngine;
import io.github.foundationgames.automobility.automobile.garage.GarageEngineTransferAccess;
import io.github.foundationgames.automobility.automobile.garage.GarageEngineTransferParticipant;
import io.github.foundationgames.automobility.automobile.garage.GarageTransferParticipant;
import io.github.foundationgames.automobility.entity.AutomobileEntity;
import io.github.foundationgames.automobility.item.AutomobilityItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class PowerworksEngineTransferParticipant implements GarageEngineTransferParticipant {
	// Per-server claims on traction battery ids, so one battery cannot take part in two transfers at once.
	private static final Map<MinecraftServer, GarageQuiescenceIndex<UUID>> BATTERY_CLAIMS = new WeakHashMap<>();

	@Override
	public String id() {
		return "powerworks";
	}

	@Override
	public int enginePlanVersion() {
		return 1;
	}

	@Override
	public Preview previewRaw(ServerLevel level, Request request, Input input) {
		// A request from another thread, dimension or the all-zero actor is STALE rather than
		// invalid, since it does not belong to this level.
		if (!requestContext(level, request)) {
			return new Preview(GarageTransferParticipant.Verdict.STALE, Reason.INVALID_INPUT);
		}
		// Both sides of the swap must resolve to a registered, non-empty engine; powerworks
		// engines must also be electric according to the owner plan.
		if (!registered(level, request.transaction().beforeEngine())
				|| !registered(level, request.transaction().afterEngine())) {
			return new Preview(GarageTransferParticipant.Verdict.UNSUPPORTED, Reason.UNSUPPORTED_ENGINE);
		}
		// The item stacks are checked only after the request and engines pass, so a bad stack is
		// reported as INVALID_DATA.
		if (!physicalInput(request, input)) {
			return new Preview(GarageTransferParticipant.Verdict.INVALID_DATA, Reason.INVALID_INPUT);
		}
		// The plan sees the projected car root, the projected owner tag of the incoming stack, and
		// the incoming count.
		return PowerworksEngineOwnerPlan.preview(
				request,
				PowerworksEngineOwnerPlan.projectRoot(input.beforeCarRoot()),
				itemOwner(input.actualIncomingSource()),
				input.actualIncomingSource().getCount()
		);
	}

	@Override
	public Planning planRaw(ServerLevel level, Request request, Input input) {
		// Building on the preview means every preview rejection also stops planning, with the same
		// verdict and reason.
		Preview preview = previewRaw(level, request, input);
		if (preview.verdict() != GarageTransferParticipant.Verdict.READY) {
			return new Planning(preview.verdict(), preview.reason(), null);
		}
		CompoundTag before = PowerworksEngineOwnerPlan.projectRoot(input.beforeCarRoot());
		try {
			// The lease is captured only as a permission check against the car's stored access
			// data and is then dropped; a SecurityException means the actor lacks authority.
			authority(level, request, VehicleAccessData.fromRaw(before.get("powerworks:vehicle_access")));
		} catch (SecurityException denied) {
			return new Planning(GarageTransferParticipant.Verdict.STALE, Reason.INVALID_INPUT, null);
		}
		// The empty-battery factory lets the plan build the after-image when the incoming engine
		// brings no battery.
		return PowerworksEngineOwnerPlan.plan(
				request, before, itemOwner(input.actualIncomingSource()), input.actualIncomingSource().getCount(),
				input.sourceSlot(), AutomobilityBridge::newEmptyBattery
		);
	}

	private static boolean requestContext(ServerLevel level, Request request) {
		// All three must hold: the server thread, the level's dimension id matching the
		// transaction's dimension string, and an actor other than the all-zero UUID.
		return level.getServer().isSameThread()
				&& level.dimension().identifier().toString().equals(request.transaction().dimension())
				&& !request.transaction().actor().equals(new UUID(0L, 0L));
	}

	private static boolean registered(ServerLevel level, String id) {
		// tryParse yields null for a malformed id, which makes the result false before any
		// registry lookup happens.
		Identifier key = Identifier.tryParse(id);
		return key != null
				&& (!key.getNamespace().equals("powerworks") || PowerworksEngineOwnerPlan.electric(id))
				&& level.registryAccess().lookupOrThrow(AutomobileEngine.REGISTRY)
				.get(ResourceKey.create(AutomobileEngine.REGISTRY, key))
				.filter(holder -> !holder.value().isEmpty()).isPresent();
	}

	private static CompoundTag itemOwner(ItemStack stack) {
		// A stack with no custom data is projected as an empty tag, so it compares equal to other
		// stacks that have no owner data.
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		return PowerworksEngineOwnerPlan.projectItem(data == null ? new CompoundTag() : data.copyTag());
	}

	private static boolean engineStack(ItemStack stack, String engine) {
		// Only the Automobility engine item counts, and its engine component id must match the
		// expected id string exactly.
		if (stack.isEmpty() || stack.getItem() != AutomobilityItems.AUTOMOBILE_ENGINE.require()) {
			return false;
		}
		ResourceKey<AutomobileEngine> key = stack.get(AutomobilityItems.COMPONENT_ENGINE.require());
		return key != null && key.identifier().toString().equals(engine);
	}

	private static boolean physicalInput(Request request, Input input) {
		// The incoming stack carries the after engine and respects its stack limit; the returned
		// base is exactly one before engine with no owner data.
		ItemStack source = input.actualIncomingSource();
		ItemStack returned = input.canonicalReturnedBase();
		return engineStack(source, request.transaction().afterEngine())
				&& source.getCount() <= source.getMaxStackSize()
				&& engineStack(returned, request.transaction().beforeEngine())
				&& returned.getCount() == 1
				&& itemOwner(returned).isEmpty();
	}

	/**
	 * This is stricter than physicalInput and is used at prepare time. The counts and owner tags
	 * must equal what the plan recorded. A missing sourceCount reads as -1, and no non-empty stack
	 * has that count.
	 */
	private static boolean exchangeMatches(Request request, OwnerPlan plan, Exchange exchange) {
		if (exchange == null || !PowerworksEngineOwnerPlan.valid(request, plan)) {
			return false;
		}
		ItemStack source = exchange.actualIncomingSource();
		ItemStack returned = exchange.finalReturnedEngine();
		return engineStack(source, request.transaction().afterEngine())
				&& engineStack(returned, request.transaction().beforeEngine())
				&& source.getCount() == plan.privateState().getIntOr("sourceCount", -1)
				&& source.getCount() <= source.getMaxStackSize()
				&& returned.getCount() == 1
				&& itemOwner(source).equals(plan.incomingItemOwner())
				&& itemOwner(returned).equals(plan.returnedItemOwner())
				&& (!plan.returnedSingleton() || returned.getMaxStackSize() == 1);
	}

	@Override
	public Preparation prepare(Request request, AutomobileEntity car, EngineFence fence, OwnerPlan plan, Exchange exchange) {
		// A fresh prepare passes no recovery decision, so acquire requires the fence to be
		// undecided.
		return acquire(request, car, fence, plan, exchange, null);
	}

	@Override
	public Preparation recover(Request request, AutomobileEntity car, EngineFence fence,
			OwnerPlan plan, Exchange exchange, GarageTransferParticipant.Decision decision) {
		// Recovery only resumes a decided transaction; null or UNDECIDED cannot say which image to
		// converge on.
		if (decision == null || decision == GarageTransferParticipant.Decision.UNDECIDED) {
			return new Preparation(GarageTransferParticipant.Verdict.STALE, null);
		}
		return acquire(request, car, fence, plan, exchange, decision);
	}

	private Preparation acquire(Request request, AutomobileEntity car, EngineFence fence,
			OwnerPlan plan, Exchange exchange, GarageTransferParticipant.Decision recovery) {
		// The car must implement all four carrier interfaces, because later casts rely on them
		// without checking again.
		if (!(car instanceof GarageEngineCarrierAccess) || !(car instanceof GarageCarrierAccess)
				|| !(car instanceof VehicleBatteryAccess) || !(car instanceof VehicleNetworkAccess)
				|| !(car.level() instanceof ServerLevel level)) {
			return new Preparation(GarageTransferParticipant.Verdict.UNSUPPORTED, null);
		}
		if (!requestContext(level, request)) {
			return new Preparation(GarageTransferParticipant.Verdict.STALE, null);
		}
		if (!exchangeMatches(request, plan, exchange)
				|| !registered(level, request.transaction().beforeEngine())
				|| !registered(level, request.transaction().afterEngine())) {
			return new Preparation(GarageTransferParticipant.Verdict.INVALID_DATA, null);
		}
		// context covers identity, fence and plan digest; a failure here means the world moved on,
		// so the verdict is STALE.
		if (!context(request, car, fence, exchange, recovery)) {
			return new Preparation(GarageTransferParticipant.Verdict.STALE, null);
		}
		// The decision is read once here; the Session reads it again from the fence on every step.
		GarageTransferParticipant.Decision decision = fence.decisionFor(car, request.transaction().transaction(), request.transaction().generation());
		// A fresh prepare needs an undecided, untouched car; a recovery must match the durable decision.
		if ((recovery == null
				&& (decision != GarageTransferParticipant.Decision.UNDECIDED || !beforeEngine(request, car)
				|| !capture(car).equals(plan.beforeCarOwner())))
				|| (recovery != null
				&& (decision != recovery
				|| !fence.intentDurableFor(car, request.transaction().transaction(), request.transaction().generation())
				|| !recognized(request, car, plan, recovery)))) {
			return new Preparation(GarageTransferParticipant.Verdict.STALE, null);
		}
		GarageAccessLease access;
		try {
			// The lease is captured against the car's live access data, not the planned image, and
			// is kept for re-checking in baseCurrent.
			access = authority(level, request, ((VehicleNetworkAccess) car).powerworks$getVehicleAccess());
		} catch (SecurityException denied) {
			return new Preparation(GarageTransferParticipant.Verdict.STALE, null);
		}
		// The car lock is taken only after every check, so a rejected request never holds it. Null
		// means another transaction or generation owns the car.
		GarageQuiescenceIndex<UUID>.Owner owner = VehicleGarageGate.index(level.getServer()).acquire(
				car.getUUID(), request.transaction().transaction(), request.transaction().generation()
		);
		if (owner == null) {
			return new Preparation(GarageTransferParticipant.Verdict.BUSY, null);
		}
		// If the battery claims fail, the car lock already taken is released before reporting
		// BUSY.
		List<GarageQuiescenceIndex<UUID>.Owner> claims = claimBatteries(level.getServer(), request, plan);
		if (claims == null) {
			owner.close();
			return new Preparation(GarageTransferParticipant.Verdict.BUSY, null);
		}
		try {
			// The Session constructor registers with the lease gate; if anything throws, every
			// claim and the car lock are released before the failure propagates.
			return new Preparation(GarageTransferParticipant.Verdict.READY,
					new Session(request, car, fence, plan, exchange, owner, claims, access, recovery));
		} catch (RuntimeException failure) {
			claims.forEach(GarageQuiescenceIndex<UUID>.Owner::close);
			owner.close();
			throw failure;
		}
	}

	private static List<GarageQuiescenceIndex<UUID>.Owner> claimBatteries(
			MinecraftServer server, Request request, OwnerPlan plan) {
		// The TreeSet removes duplicates and sorts. If both images carry the same battery id it is
		// claimed once, and an image without a battery adds nothing, so the list may be empty.
		TreeSet<UUID> ids = new TreeSet<>();
		for (CompoundTag raw : List.of(plan.beforeCarOwner(), plan.afterCarOwner())) {
			TractionBatteryState battery = AutomobilityBridge.decodeRawBattery(
					raw.get("powerworks:traction_battery")
			);
			if (battery != null) {
				ids.add(battery.id());
			}
		}
		// One index per server, created the first time any transaction claims a battery there.
		GarageQuiescenceIndex<UUID> index = BATTERY_CLAIMS.computeIfAbsent(server,
				ignored -> new GarageQuiescenceIndex<>());
		ArrayList<GarageQuiescenceIndex<UUID>.Owner> result = new ArrayList<>();
		// Ids are claimed in sorted order; on any conflict every claim taken so far is released.
		for (UUID id : ids) {
			GarageQuiescenceIndex<UUID>.Owner claim = index.acquire(
					id, request.transaction().transaction(), request.transaction().generation()
			);
			// A null claim means another transaction or generation holds that id.
			if (claim == null) {
				result.forEach(GarageQuiescenceIndex<UUID>.Owner::close);
				return null;
			}
			result.add(claim);
		}
		return result;
	}

	/**
	 * The check passes when a world has no entity with the vehicle's id, or when it is the car's
	 * own world and finds this exact object. A second entity with the same UUID, in any world,
	 * fails it.
	 */
	static boolean worldIdentity(Object carrier, Object found, boolean sameWorld) {
		return carrier != null && (found == null || (sameWorld && found == carrier));
	}

	/**
	 * Origin and carrier must be present and recovery must not be UNDECIDED. A found entity must
	 * be this car. Only a fresh prepare from the ACTIVE origin also requires the car to be loaded
	 * and not removed.
	 */
	static boolean carrierIdentity(GarageEngineTransferParticipant.Origin origin,
			GarageTransferParticipant.Decision recovery, Object carrier, Object found, boolean removed) {
		return origin != null && carrier != null && recovery != GarageTransferParticipant.Decision.UNDECIDED
				&& (found == null || found == carrier)
				&& (recovery != null || origin != GarageEngineTransferParticipant.Origin.ACTIVE
				|| (!removed && found == carrier));
	}

	/**
	 * A fresh prepare accepts any non-null fence decision. A recovery needs a decided pin that
	 * equals the fence's decision and has durable intent, e.g. pin ROLLBACK with actual COMMIT
	 * fails.
	 */
	static boolean recoveryDecision(GarageTransferParticipant.Decision pinned,
			GarageTransferParticipant.Decision actual, boolean durable) {
		return actual != null && (pinned == null
				|| (pinned != GarageTransferParticipant.Decision.UNDECIDED && pinned == actual && durable));
	}

	/**
	 * Shared by acquire and by every Session step through baseCurrent, so identity and fence state
	 * are checked again each time.
	 */
	private static boolean context(Request request, AutomobileEntity car, EngineFence fence,
			Exchange exchange, GarageTransferParticipant.Decision recovery) {
		GarageTransferParticipant.Request tx = request.transaction();
		if (!(car.level() instanceof ServerLevel level) || !requestContext(level, request)
				|| !car.getUUID().equals(tx.vehicle())) {
			return false;
		}
		// Every loaded level is scanned so the vehicle UUID resolves only to this car and only in
		// its own level.
		for (ServerLevel world : level.getServer().getAllLevels()) {
			if (!worldIdentity(car, world.getEntity(tx.vehicle()), world == level)) {
				return false;
			}
		}
		// The fence must be for this transaction and generation, still held, and matching the
		// frozen plan digest, and the gate must still hold the car blocked.
		return carrierIdentity(request.origin(), recovery, car, level.getEntity(tx.vehicle()), car.isRemoved())
				&& fence != null && tx.transaction().equals(fence.transactionId())
				&& tx.generation() == fence.generation()
				&& fence.heldFor(car, tx.transaction(), tx.generation())
				&& fence.matchesPlan(car, tx.transaction(), tx.generation(), exchange.frozenPlanDigest())
				&& recoveryDecision(recovery, fence.decisionFor(car, tx.transaction(), tx.generation()),
				fence.intentDurableFor(car, tx.transaction(), tx.generation()))
				&& VehicleGarageGate.persistentBlocked(car);
	}

	/**
	 * Compares the carrier's current garage engine id with the transaction's before engine.
	 */
	private static boolean beforeEngine(Request r, AutomobileEntity car) { return r.transaction().beforeEngine().equals(((GarageEngineCarrierAccess) car).powerworks$engineGarageEngineId()); }
	private static boolean afterEngine(Request r, AutomobileEntity car) { return r.transaction().afterEngine().equals(((GarageEngineCarrierAccess) car).powerworks$engineGarageEngineId()); }

	/**
	 * The allowed states are: before engine with the before image; after engine with either image,
	 * because the battery write follows the engine change; and, when rolling back, before engine
	 * still holding the after image until restoreQuiet writes the before image.
	 */
	private static boolean recognized(Request r, AutomobileEntity car, OwnerPlan plan, GarageTransferParticipant.Decision decision) {
		CompoundTag raw = capture(car);
		return (beforeEngine(r, car) && raw.equals(plan.beforeCarOwner()))
				|| (afterEngine(r, car) && (raw.equals(plan.beforeCarOwner()) || raw.equals(plan.afterCarOwner())))
				|| (decision == GarageTransferParticipant.Decision.ROLLBACK && beforeEngine(r, car) && raw.equals(plan.afterCarOwner()));
	}

	/**
	 * Builds a tag with only the two Powerworks keys and leaves out any key that is absent, so it
	 * can be compared directly with the plan's car images.
	 */
	private static CompoundTag capture(AutomobileEntity car) {
		CompoundTag root = new CompoundTag();
		Tag battery = ((VehicleBatteryAccess) car).powerworks$getRawBatteryData();
		Tag access = ((VehicleNetworkAccess) car).powerworks$getVehicleAccess().rawCopy();
		if (battery != null) {
			root.put("powerworks:traction_battery", battery);
		}
		if (access != null) {
			root.put("powerworks:vehicle_access", access);
		}
		return root;
	}

	/**
	 * The access flag is passed as the inverse of canAdopt; callers treat a SecurityException from
	 * here as the actor lacking authority.
	 */
	private static GarageAccessLease authority(ServerLevel level, Request request, VehicleAccessData access) {
		NetworkSavedData data = NetworkSavedData.get(level);
		return GarageAccessLease.capture(data, data.registry(), data.available(),
				request.transaction().actor(), !access.canAdopt(), access.binding());
	}

	/**
	 * The Session holds the car lock, the battery claims and the access lease from prepare until
	 * closeLocal. It also acts as the permit authority that the carrier calls back into during
	 * writes and publication.
	 */
	static final class Session implements Prepared, GarageEngineMutationPermit.Authority {
		private final Request request;
		private final AutomobileEntity car;
		private final EngineFence fence;
		private final OwnerPlan plan;
		private final Exchange exchange;
		private final GarageQuiescenceIndex<UUID>.Owner owner;
		private final List<GarageQuiescenceIndex<UUID>.Owner> claims;
		private final GarageAccessLease access;
		/**
		 * Game time at creation; baseCurrent rejects any later tick, so a session cannot outlive
		 * the tick it was prepared in.
		 */
		private final long tick;
		private final GarageTransferParticipant.Decision recovery;
		private final GarageEngineMutationPermit permit = new GarageEngineMutationPermit(this);
		/**
		 * The predicate is kept in a field so the same instance is passed to claim and to release.
		 */
		private final Predicate<Identifier> componentPermission = this::permitsComponent;
		private boolean closed;
		private boolean mutating;
		private boolean publishing;
		private boolean applied;
		private boolean restored;
		private Tag writeTarget;
		private GarageTransferParticipant.Decision published;

		Session(Request request, AutomobileEntity car, EngineFence fence, OwnerPlan plan, Exchange exchange,
				GarageQuiescenceIndex<UUID>.Owner owner, List<GarageQuiescenceIndex<UUID>.Owner> claims,
				GarageAccessLease access, GarageTransferParticipant.Decision recovery) {
			this.request = request;
			this.car = car;
			this.fence = fence;
			this.plan = plan;
			this.exchange = exchange;
			this.owner = owner;
			// Stored as an unmodifiable copy so the claims released in closeLocal are exactly
			// those taken.
			this.claims = List.copyOf(claims);
			this.access = access;
			this.recovery = recovery;
			tick = car.level().getGameTime();
			// From here, component changes on the car ask permitsComponent until closeLocal
			// releases the gate.
			GarageEngineLeaseGate.claim(car, componentPermission);
		}

		@Override
		public OwnerPlan plan() {
			// Returns a new OwnerPlan built from the held plan's parts, leaving the session's own
			// reference untouched.
			return new OwnerPlan(plan.beforeCarOwner(), plan.afterCarOwner(), plan.incomingItemOwner(),
					plan.returnedItemOwner(), plan.returnedSingleton(), plan.privateState());
		}

		private GarageTransferParticipant.Decision decision() {
			return fence.decisionFor(car, request.transaction().transaction(), request.transaction().generation());
		}

		private boolean durable() {
			return fence.intentDurableFor(car, request.transaction().transaction(), request.transaction().generation());
		}

		// Session is only usable within the tick it was prepared in, while all held claims and the access lease still hold.
		private boolean baseCurrent() {
			if (closed || !context(request, car, fence, exchange, recovery) || tick != car.level().getGameTime()
					|| !owner.current(request.transaction().transaction(), request.transaction().generation())
					|| claims.stream().anyMatch(claim -> !claim.current(
					request.transaction().transaction(), request.transaction().generation()))) {
				return false;
			}
			// Besides the locks, the lease must still be valid against live network data and the
			// car's present access binding.
			NetworkSavedData data = NetworkSavedData.get((ServerLevel) car.level());
			VehicleAccessData actual = ((VehicleNetworkAccess) car).powerworks$getVehicleAccess();
			return access.current(data, data.registry(), data.available(),
					request.transaction().actor(), !actual.canAdopt(), actual.binding());
		}

		private boolean current() {
			// current is false while a write or publish is in progress, so the carrier callbacks,
			// which run inside those calls, use baseCurrent instead.
			return !mutating && !publishing && baseCurrent();
		}

		private boolean image(CompoundTag expected) {
			return capture(car).equals(expected);
		}

		private boolean permitsComponent(Identifier target) {
			// With COMMIT only the after engine may be installed, with ROLLBACK only the before
			// engine, and while undecided either one.
			if (!current() || !durable() || !recognized(request, car, plan, decision())) {
				return false;
			}
			if (!GarageEngineTransferAccess.permitsComponentChange(car, target)) {
				return false;
			}
			if (decision() == GarageTransferParticipant.Decision.COMMIT) {
				return request.transaction().afterEngine().equals(target.toString());
			}
			if (decision() == GarageTransferParticipant.Decision.ROLLBACK) {
				return request.transaction().beforeEngine().equals(target.toString());
			}
			return request.transaction().afterEngine().equals(target.toString())
					|| request.transaction().beforeEngine().equals(target.toString());
		}

		@Override
		public GarageTransferParticipant.Verdict validateBeforeApply() {
			// The car must still carry the before engine and before image. It is READY when
			// undecided, or when rolling back after restoreQuiet has already run.
			if (!current() || !durable() || !beforeEngine(request, car) || !image(plan.beforeCarOwner())) {
				return GarageTransferParticipant.Verdict.STALE;
			}
			return decision() == GarageTransferParticipant.Decision.UNDECIDED
					|| (decision() == GarageTransferParticipant.Decision.ROLLBACK && restored)
					? GarageTransferParticipant.Verdict.READY : GarageTransferParticipant.Verdict.STALE;
		}

		@Override
		public GarageTransferParticipant.Verdict applyQuiet() {
			// The carrier must already show the after engine. The battery may hold either image,
			// so a repeated call that finds the after image just marks the session applied without
			// writing.
			if (!current() || !durable() || decision() == GarageTransferParticipant.Decision.ROLLBACK || !afterEngine(request, car)
					|| (!image(plan.beforeCarOwner()) && !image(plan.afterCarOwner()))) {
				return GarageTransferParticipant.Verdict.STALE;
			}
			if (!image(plan.afterCarOwner())) {
				write(plan.afterCarOwner());
			}
			applied = true;
			return GarageTransferParticipant.Verdict.READY;
		}

		@Override
		public GarageTransferParticipant.Verdict validateApplied() {
			// Confirms that applyQuiet ran in this session and the car now shows the after engine
			// and after image, with no rollback decided.
			return current() && durable() && decision() != GarageTransferParticipant.Decision.ROLLBACK
					&& applied && afterEngine(request, car) && image(plan.afterCarOwner())
					? GarageTransferParticipant.Verdict.READY : GarageTransferParticipant.Verdict.STALE;
		}

		@Override
		public GarageTransferParticipant.Verdict restoreQuiet() {
			// Mirrors applyQuiet: the before engine must be back in place, and the before image is
			// written only if it is missing.
			if (!current() || !durable() || decision() == GarageTransferParticipant.Decision.COMMIT || !beforeEngine(request, car)
					|| (!image(plan.beforeCarOwner()) && !image(plan.afterCarOwner()))) {
				return GarageTransferParticipant.Verdict.STALE;
			}
			if (!image(plan.beforeCarOwner())) {
				write(plan.beforeCarOwner());
			}
			restored = true;
			return GarageTransferParticipant.Verdict.READY;
		}

		private void write(CompoundTag target) {
			// writeTarget lets the quiet callback confirm that the carrier is writing exactly this
			// tag. The finally block clears both fields even if the write throws.
			writeTarget = target.get("powerworks:traction_battery");
			mutating = true;
			try {
				((GarageEngineCarrierAccess) car).powerworks$engineGarageBattery(permit, writeTarget);
			} finally {
				mutating = false;
				writeTarget = null;
			}
		}

		@Override
		public void quiet(AutomobileEntity target, Tag exactTarget) {
			// Works out which planned battery tag the car's current engine allows; a write of the
			// after tag is not allowed once rollback has been decided.
			boolean beforeWrite = beforeEngine(request, car)
					&& Objects.equals(writeTarget, plan.beforeCarOwner().get("powerworks:traction_battery"));
			boolean afterWrite = afterEngine(request, car)
					&& decision() != GarageTransferParticipant.Decision.ROLLBACK
					&& Objects.equals(writeTarget, plan.afterCarOwner().get("powerworks:traction_battery"));
			// Any mismatch in car, phase, context or tag throws, which aborts the carrier's write
			// instead of letting it go ahead.
			if (target != car || !mutating || publishing || !baseCurrent() || !durable()
					|| !Objects.equals(exactTarget, writeTarget)
					|| (decision() == GarageTransferParticipant.Decision.COMMIT && !afterWrite)
					|| (!beforeWrite && !afterWrite)) {
				throw new IllegalStateException("Stale exact engine owner write permit");
			}
		}

		@Override
		public GarageTransferParticipant.Verdict publish(GarageTransferParticipant.Decision terminal) {
			// Only a terminal decision that matches the fence and the finished apply or restore
			// can be published.
			if (!current() || !durable() || terminal == null || terminal != decision()
					|| (terminal == GarageTransferParticipant.Decision.COMMIT && (!applied || !afterEngine(request, car) || !image(plan.afterCarOwner())))
					|| (terminal == GarageTransferParticipant.Decision.ROLLBACK && (!restored || !beforeEngine(request, car) || !image(plan.beforeCarOwner())))
					|| terminal == GarageTransferParticipant.Decision.UNDECIDED) {
				return GarageTransferParticipant.Verdict.STALE;
			}
			// Publishing the same terminal decision again is a no-op that returns READY.
			if (published == terminal) {
				return GarageTransferParticipant.Verdict.READY;
			}
			// publishing makes current() false so that no other step can run inside the carrier's
			// publication; the callback checks this flag instead.
			publishing = true;
			try {
				((GarageEngineCarrierAccess) car).powerworks$engineGaragePublish(permit);
			} finally {
				publishing = false;
			}
			// Re-check after the carrier published, since publication may have changed the car.
			if (!current() || !durable() || terminal != decision()
					|| (terminal == GarageTransferParticipant.Decision.COMMIT && (!afterEngine(request, car) || !image(plan.afterCarOwner())))
					|| (terminal == GarageTransferParticipant.Decision.ROLLBACK && (!beforeEngine(request, car) || !image(plan.beforeCarOwner())))) {
				return GarageTransferParticipant.Verdict.STALE;
			}
			published = terminal;
			return GarageTransferParticipant.Verdict.READY;
		}

		@Override
		public void publication(AutomobileEntity target) {
			// This runs inside powerworks$engineGaragePublish and needs the same finished state as
			// publish; it throws so that a stale publication is refused.
			if (target != car || !publishing || mutating || !baseCurrent() || !durable()
					|| (decision() == GarageTransferParticipant.Decision.COMMIT && (!applied || !afterEngine(request, car) || !image(plan.afterCarOwner())))
					|| (decision() == GarageTransferParticipant.Decision.ROLLBACK && (!restored || !beforeEngine(request, car) || !image(plan.beforeCarOwner())))
					|| decision() == GarageTransferParticipant.Decision.UNDECIDED) {
				throw new IllegalStateException("Stale engine owner publication permit");
			}
		}

		@Override
		public GarageTransferParticipant.Verdict closeLocal() {
			// Closing twice returns READY, so release happens only once.
			if (closed) {
				return GarageTransferParticipant.Verdict.READY;
			}
			if (!(car.level() instanceof ServerLevel level) || !level.getServer().isSameThread()) {
				return GarageTransferParticipant.Verdict.STALE;
			}
			// Refusing to close during a write or publish keeps the locks held while a callback
			// may still check them.
			if (mutating || publishing) {
				return GarageTransferParticipant.Verdict.BUSY;
			}
			// The gate is released first so that no component change can consult a session whose
			// claims are already gone.
			GarageEngineLeaseGate.release(car, componentPermission);
			claims.forEach(GarageQuiescenceIndex<UUID>.Owner::close);
			owner.close();
			closed = true;
			return GarageTransferParticipant.Verdict.READY;
		}
	}
}
