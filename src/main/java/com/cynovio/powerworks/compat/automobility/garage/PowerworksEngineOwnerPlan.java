/*
 * Previews, plans and checks how Powerworks data on a car and on an incoming engine item change
 * during a garage engine swap. preview checks both tags and the item count against the before and
 * after engines. plan reruns preview, then builds the car's after state, the battery to hand back,
 * and a private state tag recording the transaction. valid replays the same rules on a stored plan
 * and rejects one that no longer matches the request. In this code only the powerworks:electric
 * engine carries a traction battery.
 */
package com.cynovio.powerworks.compat.automobility.garage;

import com.cynovio.powerworks.access.VehicleAccessData;
import com.cynovio.powerworks.compat.automobility.AutomobilityBridge;
import com.cynovio.powerworks.vehicle.TractionBatteryState;

import io.github.foundationgames.automobility.automobile.garage.GarageEngineTransferParticipant;
import io.github.foundationgames.automobility.automobile.garage.GarageTransferParticipant;

import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

final class PowerworksEngineOwnerPlan {
    static final int VERSION = 1;
    private static final String ELECTRIC = "powerworks:electric";
    /**
     * Keys allowed on the car's Powerworks root; the incoming item may hold only the battery key.
     */
    private static final Set<String> ROOT = Set.of(
        "powerworks:traction_battery",
        "powerworks:vehicle_access"
    );
    /**
     * Exact key set of the private state written by plan; valid demands equality, so one extra or
     * missing key fails.
     */
    private static final Set<String> PRIVATE = Set.of(
        "version", "transaction", "generation", "actor", "vehicle", "dimension",
        "beforeEngine", "afterEngine", "origin", "sourceSlot", "sourceCount", "mintedEmpty");

    private PowerworksEngineOwnerPlan() {}

    static boolean electric(String engine) {
        return ELECTRIC.equals(engine);
    }

    /**
     * Keeps only powerworks:-prefixed entries, deep-copied, so edits to the result never reach the
     * source tag.
     */
    static CompoundTag projectRoot(CompoundTag root) {
        CompoundTag result = new CompoundTag();
        for (String key : root.keySet())
            if (key.startsWith("powerworks:")) result.put(key, root.get(key).copy());
        return result;
    }

    /**
     * Item custom data is projected exactly like the car root.
     */
    static CompoundTag projectItem(CompoundTag customData) {
        return projectRoot(customData);
    }

    static GarageEngineTransferParticipant.Preview preview(GarageEngineTransferParticipant.Request request,
                                                           CompoundTag before, CompoundTag incoming, int count) {
        // Unknown keys on either side give UNSUPPORTED rather than INVALID_DATA; for example, a
        // car root carrying powerworks:other stops here.
        if (!ROOT.containsAll(before.keySet()) || !Set.of("powerworks:traction_battery").containsAll(incoming.keySet()))
            return new GarageEngineTransferParticipant.Preview(
                    GarageTransferParticipant.Verdict.UNSUPPORTED,
                    GarageEngineTransferParticipant.Reason.UNSUPPORTED_DATA);
        Tag access = before.get("powerworks:vehicle_access");
        // Access data on the car must decode to a binding, just as in GarageOwnerCapsule.
        if (access != null && VehicleAccessData.fromRaw(access).binding() == null)
            return new GarageEngineTransferParticipant.Preview(
                    GarageTransferParticipant.Verdict.INVALID_DATA,
                    GarageEngineTransferParticipant.Reason.UNSUPPORTED_DATA);
        Tag old = before.get("powerworks:traction_battery");
        Tag offered = incoming.get("powerworks:traction_battery");
        boolean wasEv = electric(request.transaction().beforeEngine());
        boolean becomesEv = electric(request.transaction().afterEngine());
        // Count must be 1 to 99 inclusive, so 0 or 100 both yield INVALID_INPUT.
        if (count < 1 || count > 99) return new GarageEngineTransferParticipant.Preview(
                GarageTransferParticipant.Verdict.INVALID_DATA,
                GarageEngineTransferParticipant.Reason.INVALID_INPUT);
        // Both batteries, when present, must decode; later checks rely on this to call id()
        // without a null check.
        if ((old != null && AutomobilityBridge.decodeRawBattery(old) == null)
                || (offered != null && AutomobilityBridge.decodeRawBattery(offered) == null))
            return new GarageEngineTransferParticipant.Preview(
                    GarageTransferParticipant.Verdict.INVALID_DATA,
                    GarageEngineTransferParticipant.Reason.UNSUPPORTED_DATA);
        // The car's battery must match its current engine: an electric car needs one and any other
        // car must have none. An item battery is allowed only if the new engine is electric. A
        // missing item battery for an electric target is fine, because plan mints one.
        if (wasEv != (old != null) || (!becomesEv && offered != null))
            return new GarageEngineTransferParticipant.Preview(
                    GarageTransferParticipant.Verdict.INVALID_DATA,
                    GarageEngineTransferParticipant.Reason.UNSUPPORTED_DATA);
        // An item that brings a battery must come as a stack of one; a count of 2 gives
        // INVALID_INPUT.
        if (offered != null && count != 1)
            return new GarageEngineTransferParticipant.Preview(
                    GarageTransferParticipant.Verdict.INVALID_DATA,
                    GarageEngineTransferParticipant.Reason.INVALID_INPUT);
        // Offering a battery with the same decoded id as the car's current one counts as a
        // duplicate.
        if (old != null && offered != null && AutomobilityBridge.decodeRawBattery(old).id()
                .equals(AutomobilityBridge.decodeRawBattery(offered).id()))
            return new GarageEngineTransferParticipant.Preview(
                    GarageTransferParticipant.Verdict.INVALID_DATA,
                    GarageEngineTransferParticipant.Reason.DUPLICATE_BATTERY);
        return new GarageEngineTransferParticipant.Preview(
                GarageTransferParticipant.Verdict.READY,
                GarageEngineTransferParticipant.Reason.NONE);
    }

    static GarageEngineTransferParticipant.Planning plan(
            GarageEngineTransferParticipant.Request request, CompoundTag before,
            CompoundTag incoming, int count, int slot,
            Supplier<CompoundTag> newEmpty) {
        // Planning starts from preview, so both paths share the same acceptance rules.
        var readiness = preview(request, before, incoming, count);
        if (readiness.verdict() != GarageTransferParticipant.Verdict.READY)
            return new GarageEngineTransferParticipant.Planning(
                    readiness.verdict(), readiness.reason(), null);
        // The slot must lie in 0 to 35; for example, 36 gives INVALID_INPUT.
        if (slot < 0 || slot >= 36)
            return new GarageEngineTransferParticipant.Planning(
                    GarageTransferParticipant.Verdict.INVALID_DATA,
                    GarageEngineTransferParticipant.Reason.INVALID_INPUT, null);

        // after starts as a copy of before, so access data and any other entries carry over
        // unchanged.
        CompoundTag after = before.copy();
        CompoundTag returned = new CompoundTag();
        // An electric old engine always hands its battery back; preview has already guaranteed it
        // exists, so get() is non-null here.
        if (electric(request.transaction().beforeEngine()))
            returned.put("powerworks:traction_battery",
                    before.get("powerworks:traction_battery").copy());
        // Minting happens only when the new engine is electric and the item brings no battery.
        boolean mint = electric(request.transaction().afterEngine())
                && !incoming.contains("powerworks:traction_battery");
        if (electric(request.transaction().afterEngine())) {
            Tag battery = mint ? newEmpty.get()
                    : incoming.get("powerworks:traction_battery");
            TractionBatteryState decoded = AutomobilityBridge.decodeRawBattery(battery);
            // A minted battery must decode, store 0, and equal its own re-encoding; an offered
            // battery has already been decoded by preview.
            if (decoded == null || (mint && (decoded.stored() != 0L
                    || !battery.equals(AutomobilityBridge.encodeBattery(decoded)))))
                return new GarageEngineTransferParticipant.Planning(
                        GarageTransferParticipant.Verdict.INVALID_DATA,
                        GarageEngineTransferParticipant.Reason.UNSUPPORTED_DATA, null);
            // Also covers the minted path, which preview never saw: a fresh battery whose id
            // matches the outgoing one is a DUPLICATE_BATTERY.
            if (returned.contains("powerworks:traction_battery") && decoded.id().equals(
                    AutomobilityBridge.decodeRawBattery(
                            returned.get("powerworks:traction_battery")).id()))
                return new GarageEngineTransferParticipant.Planning(
                        GarageTransferParticipant.Verdict.INVALID_DATA,
                        GarageEngineTransferParticipant.Reason.DUPLICATE_BATTERY, null);
            // Copied so the plan does not share the supplier's or the item's tag.
            after.put("powerworks:traction_battery", battery.copy());
        } else {
            // A non-electric target engine leaves the car with no battery entry.
            after.remove("powerworks:traction_battery");
        }

        // Writes exactly the PRIVATE keys, so valid can compare each transaction field, the
        // origin, slot, count and mint flag against the request.
        CompoundTag state = new CompoundTag();
        var tx = request.transaction();
        state.putInt("version", VERSION);
        state.putString("transaction", tx.transaction().toString());
        state.putLong("generation", tx.generation());
        state.putString("actor", tx.actor().toString());
        state.putString("vehicle", tx.vehicle().toString());
        state.putString("dimension", tx.dimension());
        state.putString("beforeEngine", tx.beforeEngine());
        state.putString("afterEngine", tx.afterEngine());
        state.putString("origin", request.origin().name());
        state.putInt("sourceSlot", slot);
        state.putInt("sourceCount", count);
        state.putBoolean("mintedEmpty", mint);
        // The returned flag is true exactly when a battery is handed back.
        var plan = new GarageEngineTransferParticipant.OwnerPlan(before, after, incoming,
                returned, !returned.isEmpty(), state);
        return new GarageEngineTransferParticipant.Planning(
                GarageTransferParticipant.Verdict.READY,
                GarageEngineTransferParticipant.Reason.NONE, plan);
    }

    static boolean valid(GarageEngineTransferParticipant.Request request,
                         GarageEngineTransferParticipant.OwnerPlan plan) {
        if (plan == null) return false;
        CompoundTag s = plan.privateState();
        var tx = request.transaction();
        // Each field is type-checked before its getXOr read, so a wrong tag type cannot match
        // through the default. sourceSlot is range-checked again here; sourceCount is only
        // type-checked here, and preview below enforces its range.
        if (!s.keySet().equals(PRIVATE) || !(s.get("version") instanceof IntTag)
                || s.getIntOr("version", -1) != VERSION
                || !(s.get("generation") instanceof LongTag)
                || s.getLongOr("generation", -1L) != tx.generation()
                || !(s.get("sourceSlot") instanceof IntTag)
                || s.getIntOr("sourceSlot", -1) < 0
                || s.getIntOr("sourceSlot", -1) >= 36
                || !(s.get("sourceCount") instanceof IntTag)
                || !(s.get("mintedEmpty") instanceof ByteTag)
                || !text(s, "transaction", tx.transaction().toString())
                || !text(s, "actor", tx.actor().toString())
                || !text(s, "vehicle", tx.vehicle().toString())
                || !text(s, "dimension", tx.dimension())
                || !text(s, "beforeEngine", tx.beforeEngine())
                || !text(s, "afterEngine", tx.afterEngine())
                || !text(s, "origin", request.origin().name()))
            return false;
        CompoundTag before = plan.beforeCarOwner();
        CompoundTag incoming = plan.incomingItemOwner();
        CompoundTag after = plan.afterCarOwner();
        // Reruns preview on the stored before and incoming tags with the recorded count.
        if (preview(request, before, incoming, s.getIntOr("sourceCount", -1))
                .verdict() != GarageTransferParticipant.Verdict.READY) return false;
        // Rebuilds the expected after and returned tags exactly as plan does, so the final
        // comparison catches any divergence.
        CompoundTag expected = before.copy();
        CompoundTag expectedReturned = new CompoundTag();
        if (electric(tx.beforeEngine()))
            expectedReturned.put("powerworks:traction_battery",
                    before.get("powerworks:traction_battery").copy());
        boolean mint = electric(tx.afterEngine())
                && !incoming.contains("powerworks:traction_battery");
        // The -1 default never matches, and the stored flag must be 1 when minting and 0
        // otherwise; for example, a stored 1 alongside an item battery fails.
        byte mintByte = s.getByteOr("mintedEmpty", (byte) -1);
        if (mintByte != (mint ? (byte) 1 : (byte) 0)) return false;
        if (electric(tx.afterEngine())) {
            Tag battery = after.get("powerworks:traction_battery");
            TractionBatteryState decoded = AutomobilityBridge.decodeRawBattery(battery);
            // A minted battery must be empty and canonical; an offered battery must equal the
            // item's battery exactly.
            if (decoded == null || (mint && (decoded.stored() != 0L
                    || !battery.equals(AutomobilityBridge.encodeBattery(decoded))))
                    || (!mint && !Objects.equals(
                    battery, incoming.get("powerworks:traction_battery"))))
                return false;
            TractionBatteryState outgoing = AutomobilityBridge.decodeRawBattery(
                    before.get("powerworks:traction_battery"));
            // The installed battery may not share an id with the battery being removed.
            if (outgoing != null && outgoing.id().equals(decoded.id())) return false;
            expected.put("powerworks:traction_battery", battery.copy());
        } else {
            expected.remove("powerworks:traction_battery");
        }
        // The after tag, the returned tag and the returned flag must all match the rebuilt
        // expectations.
        return expected.equals(after) && expectedReturned.equals(plan.returnedItemOwner())
                && plan.returnedSingleton() == !expectedReturned.isEmpty();
    }

    private static boolean text(CompoundTag data, String key, String value) {
        // A missing entry or one that is not a string fails, even if the default would otherwise
        // compare equal.
        return data.get(key) instanceof StringTag
                && value.equals(data.getStringOr(key, ""));
    }

}
