// Stand-in for Automobility's garage: stores, deploys and tunes cars and swaps engines, with the registered participants.
package io.github.foundationgames.automobility.automobile.garage;

import io.github.foundationgames.automobility.automobile.AutomobileEngine;
import io.github.foundationgames.automobility.automobile.AutomobileFrame;
import io.github.foundationgames.automobility.automobile.AutomobileWheel;
import io.github.foundationgames.automobility.automobile.garage.GarageTransferParticipant.Decision;
import io.github.foundationgames.automobility.automobile.garage.GarageTransferParticipant.Operation;
import io.github.foundationgames.automobility.automobile.garage.GarageTransferParticipant.Request;
import io.github.foundationgames.automobility.automobile.garage.GarageTransferParticipant.Verdict;
import io.github.foundationgames.automobility.entity.AutomobileEntity;
import io.github.foundationgames.automobility.entity.AutomobilityEntities;
import io.github.foundationgames.automobility.item.AutomobileEngineItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Each transfer fences the car, prepares every participant, applies, decides COMMIT (or ROLLBACK on the
 * first refusal), publishes the decision to every participant, closes them and lifts the fence.
 */
public final class Garage {
    public static final String PARTICIPANTS = "automobility:garage";
    public static final String ENGINE_PARTICIPANTS = "automobility:garage_engine";
    // Each transaction gets the next generation; participants take only positive ones.
    private static long generation;

    private Garage() {
    }

    /** A car held by the garage: its saved data and each participant's capsule. */
    public record StoredCar(UUID vehicle, String dimension, String engine, CompoundTag root,
            Map<String, CompoundTag> capsules) {
    }

    /** READY on success; otherwise the first refusal and the participant that gave it ("garage" for the garage). */
    public record Result(Verdict verdict, String refusedBy, StoredCar stored, AutomobileEntity car) {
        public boolean success() {
            return verdict == Verdict.READY;
        }
    }

    public static List<GarageTransferParticipant> participants() {
        return FabricLoader.getInstance().getEntrypoints(PARTICIPANTS, GarageTransferParticipant.class);
    }

    public static List<GarageEngineTransferParticipant> engineParticipants() {
        return FabricLoader.getInstance().getEntrypoints(ENGINE_PARTICIPANTS, GarageEngineTransferParticipant.class);
    }

    /** Takes a car out of the level into the garage. */
    public static Result store(ServerLevel level, AutomobileEntity car, Player actor) {
        if (GarageTransferAccess.blocked(car) || car.isRemoved()) return refused(Verdict.BUSY, "garage");
        String engine = engineId(car.garageComponents() == null ? null : car.garageComponents().engine());
        Request request = request(level, actor, car.getUUID(), Operation.STORE, engine, engine);
        CompoundTag root = save(car);
        Map<String, CompoundTag> capsules = new LinkedHashMap<>();
        for (GarageTransferParticipant participant : participants()) {
            var inspection = participant.inspectRaw(level, request, root);
            if (inspection.verdict() != Verdict.READY) return refused(inspection.verdict(), participant.id());
            capsules.put(participant.id(), inspection.capsule());
        }
        GarageTransaction transaction = GarageTransferAccess.open(level.getServer(), request, car);
        try {
            for (Entity passenger : List.copyOf(car.getPassengers())) passenger.stopRiding();
            Result result = runSessions(request, car, transaction, capsules, () -> true);
            if (!result.success()) return result;
            StoredCar stored = new StoredCar(car.getUUID(), request.dimension(), engine, save(car), capsules);
            car.discard();
            return new Result(Verdict.READY, null, stored, null);
        } finally {
            GarageTransferAccess.close(transaction);
        }
    }

    /** Puts a stored car back into the level at pos. */
    public static Result deploy(ServerLevel level, StoredCar stored, Vec3 pos, Player actor) {
        if (GarageTransferAccess.blocked(level.getServer(), stored.vehicle()) || level.getEntity(stored.vehicle()) != null) {
            return refused(Verdict.BUSY, "garage");
        }
        Request request = request(level, actor, stored.vehicle(), Operation.DEPLOY, stored.engine(), stored.engine());
        Map<String, CompoundTag> capsules = new LinkedHashMap<>(stored.capsules());
        Result inspection = inspectStored(level, request, stored, capsules);
        if (inspection != null) return inspection;
        GarageTransaction transaction = GarageTransferAccess.open(level.getServer(), request, null);
        try {
            AutomobileEntity car = quietLoad(level, transaction, stored);
            car.setPos(pos);
            Result result = runSessions(request, car, transaction, capsules, () -> level.addFreshEntity(car));
            return result.success() ? new Result(Verdict.READY, null, null, car) : result;
        } finally {
            GarageTransferAccess.close(transaction);
        }
    }

    /** Changes the frame and wheels of a stored car; its engine stays. */
    public static Result tune(ServerLevel level, StoredCar stored, Holder<AutomobileFrame> frame,
            Holder<AutomobileWheel> wheel, Player actor) {
        if (GarageTransferAccess.blocked(level.getServer(), stored.vehicle())) return refused(Verdict.BUSY, "garage");
        Request request = request(level, actor, stored.vehicle(), Operation.STORED_TUNE, stored.engine(), stored.engine());
        Map<String, CompoundTag> capsules = new LinkedHashMap<>(stored.capsules());
        Result inspection = inspectStored(level, request, stored, capsules);
        if (inspection != null) return inspection;
        GarageTransaction transaction = GarageTransferAccess.open(level.getServer(), request, null);
        try {
            AutomobileEntity car = quietLoad(level, transaction, stored);
            Result result = runSessions(request, car, transaction, capsules, () -> {
                car.setComponents(frame, wheel, car.garageComponents().engine());
                return true;
            });
            if (!result.success()) return result;
            return new Result(Verdict.READY, null,
                    new StoredCar(stored.vehicle(), stored.dimension(), stored.engine(), save(car), capsules), null);
        } finally {
            GarageTransferAccess.close(transaction);
        }
    }

    /**
     * Swaps the engine of a car in the level for the engine item in the actor's inventory slot; the old
     * engine goes to the actor, carrying what the participants planned for it.
     */
    public static Result swapEngine(ServerLevel level, AutomobileEntity car, Player actor, int slot) {
        var components = car.garageComponents();
        ItemStack source = actor.getInventory().getItem(slot);
        if (components == null || components.engine().value().isEmpty()
                || !(source.getItem() instanceof AutomobileEngineItem engineItem)) {
            return refused(Verdict.UNSUPPORTED, "garage");
        }
        Holder<AutomobileEngine> before = components.engine();
        Holder<AutomobileEngine> after = engineItem.lookupComponent(source, level.registryAccess());
        String beforeId = engineId(before);
        String afterId = engineId(after);
        if (after.value().isEmpty() || beforeId.equals(afterId)) return refused(Verdict.INVALID_DATA, "garage");
        if (GarageTransferAccess.blocked(car)) return refused(Verdict.BUSY, "garage");

        Request transfer = request(level, actor, car.getUUID(), Operation.ENGINE_SWAP, beforeId, afterId);
        var request = new GarageEngineTransferParticipant.Request(transfer, GarageEngineTransferParticipant.Origin.ACTIVE);
        ItemStack returnedBase = engineItem.createStack(before.unwrapKey().orElseThrow());
        var input = new GarageEngineTransferParticipant.Input(save(car), source.copy(), returnedBase, slot);
        Map<GarageEngineTransferParticipant, GarageEngineTransferParticipant.OwnerPlan> plans = new LinkedHashMap<>();
        for (GarageEngineTransferParticipant participant : engineParticipants()) {
            var planning = participant.planRaw(level, request, input);
            if (planning.verdict() != Verdict.READY || planning.plan() == null) {
                return refused(planning.verdict(), participant.id());
            }
            plans.put(participant, planning.plan());
        }
        ItemStack returned = returnedStack(returnedBase, plans.values());
        String digest = Integer.toHexString(plans.values().toString().hashCode());
        var exchange = new GarageEngineTransferParticipant.Exchange(source.copy(), returned, digest);

        GarageTransaction transaction = GarageTransferAccess.open(level.getServer(), transfer, car);
        transaction.engineSwap = true;
        transaction.planDigest = digest;
        List<GarageEngineTransferParticipant.Prepared> sessions = new ArrayList<>();
        Verdict failure = null;
        String refusedBy = null;
        boolean swapped = false;
        try {
            for (var entry : plans.entrySet()) {
                var preparation = entry.getKey().prepare(request, car, transaction, entry.getValue(), exchange);
                if (preparation.verdict() != Verdict.READY || preparation.prepared() == null) {
                    failure = preparation.verdict();
                    refusedBy = entry.getKey().id();
                    break;
                }
                sessions.add(preparation.prepared());
            }
            for (int i = 0; failure == null && i < sessions.size(); i++) {
                failure = ready(sessions.get(i).validateBeforeApply());
            }
            if (failure == null) {
                car.setComponents(components.frame(), components.wheel(), after);
                swapped = true;
            }
            for (int i = 0; failure == null && i < sessions.size(); i++) failure = ready(sessions.get(i).applyQuiet());
            for (int i = 0; failure == null && i < sessions.size(); i++) failure = ready(sessions.get(i).validateApplied());

            transaction.decision = failure == null ? Decision.COMMIT : Decision.ROLLBACK;
            if (failure == null) {
                source.shrink(1);
                if (!actor.getInventory().add(returned)) {
                    level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level,
                            actor.getX(), actor.getY(), actor.getZ(), returned));
                }
            } else {
                if (swapped) car.setComponents(components.frame(), components.wheel(), before);
                for (var session : sessions) session.restoreQuiet();
            }
            for (var session : sessions) {
                Verdict published = session.publish(transaction.decision);
                if (failure == null && published != Verdict.READY) failure = published;
            }
        } finally {
            for (var session : sessions) session.closeLocal();
            GarageTransferAccess.close(transaction);
        }
        return failure == null ? new Result(Verdict.READY, null, null, car)
                : new Result(failure, refusedBy == null ? "participant" : refusedBy, null, car);
    }

    private static ItemStack returnedStack(ItemStack base,
            Iterable<GarageEngineTransferParticipant.OwnerPlan> plans) {
        ItemStack stack = base.copy();
        CompoundTag data = new CompoundTag();
        boolean singleton = false;
        for (var plan : plans) {
            for (String key : plan.returnedItemOwner().keySet()) data.put(key, plan.returnedItemOwner().get(key).copy());
            singleton |= plan.returnedSingleton();
        }
        if (!data.isEmpty()) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        if (singleton) stack.set(DataComponents.MAX_STACK_SIZE, 1);
        return stack;
    }

    /** Prepares every participant, applies, runs the garage's own change, then commits or rolls back. */
    private static Result runSessions(Request request, AutomobileEntity car, GarageTransaction transaction,
            Map<String, CompoundTag> capsules, java.util.function.BooleanSupplier change) {
        List<GarageTransferParticipant.Prepared> sessions = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        Verdict failure = null;
        String refusedBy = null;
        try {
            for (GarageTransferParticipant participant : participants()) {
                var preparation = participant.prepare(request, car, transaction, capsules.get(participant.id()));
                if (preparation.verdict() != Verdict.READY || preparation.prepared() == null) {
                    failure = preparation.verdict();
                    refusedBy = participant.id();
                    break;
                }
                sessions.add(preparation.prepared());
                ids.add(participant.id());
            }
            for (int i = 0; failure == null && i < sessions.size(); i++) failure = ready(sessions.get(i).validateBeforeApply());
            for (int i = 0; failure == null && i < sessions.size(); i++) failure = ready(sessions.get(i).applyQuiet());
            if (failure == null && !change.getAsBoolean()) {
                failure = Verdict.STALE;
                refusedBy = "garage";
            }
            for (int i = 0; failure == null && i < sessions.size(); i++) failure = ready(sessions.get(i).validateApplied());
            transaction.decision = failure == null ? Decision.COMMIT : Decision.ROLLBACK;
            if (failure != null) {
                for (var session : sessions) session.restoreQuiet();
            }
            for (var session : sessions) {
                Verdict published = session.publish(transaction.decision);
                if (failure == null && published != Verdict.READY) failure = published;
            }
            for (int i = 0; failure == null && i < sessions.size(); i++) capsules.put(ids.get(i), sessions.get(i).capsule());
        } finally {
            for (var session : sessions) session.closeLocal();
        }
        return failure == null ? new Result(Verdict.READY, null, null, car)
                : new Result(failure, refusedBy == null ? "participant" : refusedBy, null, car);
    }

    /** Null when every participant accepts the stored car; fills in capsules the car does not carry yet. */
    private static Result inspectStored(ServerLevel level, Request request, StoredCar stored,
            Map<String, CompoundTag> capsules) {
        for (GarageTransferParticipant participant : participants()) {
            var inspection = participant.inspectRaw(level, request, stored.root());
            if (inspection.verdict() != Verdict.READY) return refused(inspection.verdict(), participant.id());
            capsules.putIfAbsent(participant.id(), inspection.capsule());
        }
        return null;
    }

    private static AutomobileEntity quietLoad(ServerLevel level, GarageTransaction transaction, StoredCar stored) {
        AutomobileEntity car = new AutomobileEntity(AutomobilityEntities.AUTOMOBILE.require(), level);
        transaction.car = car;
        transaction.quietLoading = true;
        try {
            car.load(TagValueInput.create(stored.root()));
        } finally {
            transaction.quietLoading = false;
        }
        return car;
    }

    private static CompoundTag save(AutomobileEntity car) {
        TagValueOutput output = TagValueOutput.createWithoutContext();
        car.saveWithoutId(output);
        return output.buildResult();
    }

    private static Request request(ServerLevel level, Player actor, UUID vehicle, Operation operation,
            String beforeEngine, String afterEngine) {
        return new Request(UUID.randomUUID(), ++generation, actor.getUUID(), vehicle,
                level.dimension().identifier().toString(), operation, beforeEngine, afterEngine);
    }

    private static String engineId(Holder<AutomobileEngine> engine) {
        return engine == null ? "" : engine.unwrapKey().map(key -> key.identifier().toString()).orElse("");
    }

    private static Verdict ready(Verdict verdict) {
        return verdict == Verdict.READY ? null : verdict == null ? Verdict.STALE : verdict;
    }

    private static Result refused(Verdict verdict, String by) {
        return new Result(verdict == null ? Verdict.STALE : verdict, by, null, null);
    }
}
