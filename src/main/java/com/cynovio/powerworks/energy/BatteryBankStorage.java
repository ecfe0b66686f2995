/*
 * Presents up to eight slot-ordered LV battery modules as one energy storage whose charge is the
 * sum of its modules. Each tick opened by beginTick allows 64 units in and 64 units out. Direct
 * transfers and the reserve/commit path both compute a target total, and prepareLocked spreads it
 * into per-module values. Those values are written only after matchesLocked confirms that the
 * snapshot's revision, tick, generation, counters and every module's charge are unchanged.
 * Membership and the availability supplier are swapped through the refresh methods, which bump
 * generation so that older reservations no longer match. Public methods synchronize on the bank
 * and run module work inside EnergyTransfer.withLockedStores.
 */
package com.cynovio.powerworks.energy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public final class BatteryBankStorage implements EnergyStorage {
    public static final int MAX_MODULES = 8;
    public static final long TRANSFER_PER_TICK = 64L;

    private final UUID bankId;
    /**
     * Membership version; it may stay the same only while the slot and module-id identities stay
     * the same.
     */
    private long revision;
    private List<Member> members;
    private BooleanSupplier authority;
    /**
     * Bumped whenever revision, members or the supplier change. Because it is part of every
     * snapshot, a bump makes all outstanding reservations stale, and incrementExact throws on
     * overflow.
     */
    private long generation;
    /**
     * Becomes true once the bank has ever had members. After that, even an emptied bank needs a
     * newer revision to change identities.
     */
    private boolean bound;
    /**
     * Until the first beginTick, transfers move nothing, reservations are null and the
     * remaining-allowance readers return 0.
     */
    private boolean hasTick;
    private long tick;
    /**
     * These counters accumulate committed amounts within the current tick and are reset only when
     * the tick id changes.
     */
    private long receivedThisTick;
    private long dischargedThisTick;

    public BatteryBankStorage(UUID bankId, long revision, List<Member> members,
            BooleanSupplier authority) {
        this.bankId = Objects.requireNonNull(bankId, "bankId");
        if (revision < 0) {
            throw new IllegalArgumentException("Revision must be nonnegative");
        }
        this.revision = revision;
        this.members = orderedMembers(members);
        this.authority = Objects.requireNonNull(authority, "authority");
        this.bound = !this.members.isEmpty();
    }

    public UUID bankId() {
        return bankId;
    }

    public synchronized long revision() {
        return revision;
    }

    public synchronized List<Member> members() {
        return members;
    }

    public synchronized void refreshMembers(long nextRevision, List<Member> nextMembers,
            BooleanSupplier nextAuthority) {
        List<Member> ordered = orderedMembers(nextMembers);
        Objects.requireNonNull(nextAuthority, "authority");
        // A revision may never decrease. The same revision may change identities only if the bank
        // was never bound and is currently empty.
        if (nextRevision < revision
                || (nextRevision == revision && !sameMembershipIdentities(members, ordered)
                && (bound || !members.isEmpty()))) {
            throw new IllegalArgumentException("Changed membership requires a newer revision");
        }
        // Suppliers are compared by reference, and member lists by equality, which includes their
        // stores, so swapping a backing store bumps generation.
        if (nextRevision != revision || !members.equals(ordered) || authority != nextAuthority) {
            generation = Math.incrementExact(generation);
        }
        revision = nextRevision;
        members = ordered;
        authority = nextAuthority;
        // Using |= keeps bound true once it is set.
        bound |= !members.isEmpty();
    }

    public synchronized void refreshAuthority(BooleanSupplier nextAuthority) {
        Objects.requireNonNull(nextAuthority, "authority");
        if (authority != nextAuthority) {
            generation = Math.incrementExact(generation);
        }
        authority = nextAuthority;
    }

    public synchronized void beginTick(long nextTick) {
        // Repeating the current tick id keeps the counters, and a smaller id throws; && binds
        // tighter, so hasTick guards only the ordering check.
        if (nextTick < 0 || hasTick && nextTick < tick) {
            throw new IllegalArgumentException("Tick IDs must be nonnegative and monotonic");
        }
        if (!hasTick || nextTick != tick) {
            tick = nextTick;
            hasTick = true;
            receivedThisTick = 0L;
            dischargedThisTick = 0L;
        }
    }

    @Override
    public synchronized boolean available() {
        // The supplier is consulted on every call, so availability can change without a refresh.
        return !members.isEmpty() && authority.getAsBoolean();
    }

    @Override
    public synchronized long stored() {
        // Throws IllegalStateException when unavailable, rather than reporting zero.
        return locked(() -> {
            requireAvailable();
            return totalStored();
        });
    }

    @Override
    public synchronized long capacity() {
        // Every Member is checked to hold 65536, so eight modules give 524288.
        return members.size() * 65536L;
    }

    @Override
    public VoltageTier tier() {
        return VoltageTier.LV;
    }

    public synchronized long remainingInput() {
        // For example, after 40 units received this tick, 24 remain.
        return hasTick ? TRANSFER_PER_TICK - receivedThisTick : 0L;
    }

    public synchronized long remainingOutput() {
        return hasTick ? TRANSFER_PER_TICK - dischargedThisTick : 0L;
    }

    public synchronized Snapshot snapshot() {
        return locked(() -> {
            requireAvailable();
            return snapshotLocked();
        });
    }

    @Override
    public synchronized long receive(long requested, boolean simulate) {
        return transfer(requested, true, simulate);
    }

    @Override
    public synchronized long extract(long requested, boolean simulate) {
        return transfer(requested, false, simulate);
    }

    private long transfer(long requested, boolean input, boolean simulate) {
        if (requested <= 0L || !hasTick) {
            return 0L;
        }
        return locked(() -> {
            if (!available()) {
                return 0L;
            }
            long before = totalStored();
            // Limited by the request, the tick allowance, and free space when receiving or current
            // charge when extracting; receiving 100 with 10 already taken and ample room yields
            // 54.
            long amount = Math.min(requested, Math.min(input ? remainingInput() : remainingOutput(),
                    input ? capacity() - before : before));
            // Simulation reports the bounded amount without reserving or writing.
            if (amount == 0L || simulate) {
                return amount;
            }
            // The plan is built, validated with the availability check and committed within one
            // locked section, so nothing can change between those steps.
            Reservation reservation = prepareLocked(before + (input ? amount : -amount),
                    input ? amount : 0L, input ? 0L : amount);
            if (reservation == null || !validateLocked(reservation, true)) {
                return 0L;
            }
            reservation.validated = true;
            commitLocked(reservation);
            return amount;
        });
    }

    public synchronized Reservation reserveReceive(long requested) {
        return reserveTransfer(requested, true);
    }

    public synchronized Reservation reserveExtract(long requested) {
        return reserveTransfer(requested, false);
    }

    private Reservation reserveTransfer(long requested, boolean input) {
        if (requested <= 0L || !hasTick) {
            return null;
        }
        return locked(() -> {
            if (!available()) {
                return null;
            }
            long before = totalStored();
            long amount = Math.min(requested, Math.min(input ? remainingInput() : remainingOutput(),
                    input ? capacity() - before : before));
            // Returns null when nothing can move; the caller must then validate and commit the
            // plan.
            return amount == 0L ? null : prepareLocked(before + (input ? amount : -amount),
                    input ? amount : 0L, input ? 0L : amount);
        });
    }

    public synchronized Reservation reserveSettlement(long resultingStored,
            long charged, long discharged) {
        // The caller chooses the target and counters; prepareLocked returns null for any
        // inconsistent combination.
        return locked(() -> hasTick && available()
                ? prepareLocked(resultingStored, charged, discharged)
                : null);
    }

    public synchronized Reservation reserveSettlement(Snapshot expected,
            long resultingStored, long charged, long discharged) {
        Objects.requireNonNull(expected, "expected");
        // The bank must additionally still match the snapshot the caller computed from.
        return locked(() -> hasTick && available() && matchesLocked(expected)
                ? prepareLocked(resultingStored, charged, discharged) : null);
    }

    // Spreads the change over the modules in slot order, filling or draining each before the next.
    private Reservation prepareLocked(long resultingStored, long charged, long discharged) {
        Snapshot before = snapshotLocked();
        // Rejects negative amounts, amounts beyond the tick allowance or the charge,
        // out-of-capacity targets and non-conserving totals. With 100 stored, charging 30 and
        // discharging 10 requires a target of 120.
        if (charged < 0 || discharged < 0 || charged > remainingInput()
                || discharged > remainingOutput() || discharged > before.stored()
                || resultingStored < 0 || resultingStored > before.capacity()
                || resultingStored != before.stored() + charged - discharged) {
            return null;
        }
        long[] after = new long[members.size()];
        long delta = resultingStored - before.stored();
        for (int index = 0; index < members.size(); index++) {
            long stored = before.members().get(index).stored();
            // Charging fills the lowest slots first, and draining empties them first. For example,
            // +70000 over modules holding 60000 and 0 gives +5536 to the first and +64464 to the
            // second.
            long change = delta >= 0 ? Math.min(delta, 65536L - stored)
                    : -Math.min(-delta, stored);
            after[index] = stored + change;
            delta -= change;
        }
        // Any delta left after the last module means the modules could not absorb the change, so
        // this throws instead of returning a partial plan.
        if (delta != 0) {
            throw new IllegalStateException("Bank settlement did not fit its backing stores");
        }
        return new Reservation(this, before, resultingStored, charged, discharged, after);
    }

    private boolean validateLocked(Reservation reservation, boolean checkAuthority) {
        // A reservation must belong to this bank, must not already be committed, and its snapshot
        // must still match.
        if (reservation.owner != this || reservation.committed || !hasTick
                || !matchesLocked(reservation.before)) {
            return false;
        }
        return !checkAuthority || available();
    }

    private boolean matchesLocked(Snapshot snapshot) {
        // A tick of −1 stands for "no tick begun", mirroring snapshotLocked.
        if (snapshot.revision() != revision || snapshot.tick() != (hasTick ? tick : -1L)
                || snapshot.generation() != generation || !snapshot.bankId().equals(bankId)
                || snapshot.receivedThisTick() != receivedThisTick
                || snapshot.dischargedThisTick() != dischargedThisTick
                || snapshot.members().size() != members.size()
                || snapshot.capacity() != capacity() || snapshot.stored() != totalStored()) {
            return false;
        }
        for (int index = 0; index < members.size(); index++) {
            MemberState expected = snapshot.members().get(index);
            // Both the Member record, which compares slot, id and store, and each module's current
            // charge must match.
            if (!members.get(index).equals(expected.member())
                    || members.get(index).store().stored() != expected.stored()) {
                return false;
            }
        }
        return true;
    }

    private List<Member> commitLocked(Reservation reservation) {
        // A commit needs a prior successful validation. It rechecks staleness but not
        // availability.
        if (!reservation.validated || !validateLocked(reservation, false)) {
            throw new IllegalStateException("Bank reservation was not validated or became stale");
        }
        List<Member> changed = new ArrayList<>();
        for (int index = 0; index < members.size(); index++) {
            Member member = members.get(index);
            // Modules already at their planned value are skipped; the returned list names only the
            // modules written.
            if (member.store().stored() == reservation.after[index]) {
                continue;
            }
            member.store().restoreStored(reservation.after[index]);
            changed.add(member);
        }
        receivedThisTick += reservation.charged;
        dischargedThisTick += reservation.discharged;
        reservation.committed = true;
        // Clearing validated, together with setting committed, stops a second commit of the same
        // reservation.
        reservation.validated = false;
        return List.copyOf(changed);
    }

    private Snapshot snapshotLocked() {
        List<MemberState> states = members.stream()
                .map(member -> new MemberState(member, member.store().stored()))
                .toList();
        return new Snapshot(bankId, revision, hasTick ? tick : -1L, generation, states,
                totalStored(), capacity(), receivedThisTick, dischargedThisTick);
    }

    private long totalStored() {
        long total = 0L;
        for (Member member : members) {
            total += member.store().stored();
        }
        return total;
    }

    private void requireAvailable() {
        if (!available()) {
            throw new IllegalStateException("Bank charge is unavailable");
        }
    }

    private <T> T locked(Supplier<T> operation) {
        // Every member store is locked for the duration of the operation, so module charges cannot
        // shift mid-computation.
        return EnergyTransfer.withLockedStores(
                members.stream().map(Member::store).toList(), operation);
    }

    private static List<Member> orderedMembers(List<Member> input) {
        Objects.requireNonNull(input, "members");
        if (input.size() > MAX_MODULES) {
            throw new IllegalArgumentException("At most eight bank modules");
        }
        List<Member> ordered = new ArrayList<>(input);
        HashSet<Integer> slots = new HashSet<>();
        HashSet<UUID> ids = new HashSet<>();
        IdentityHashMap<EnergyStore, Boolean> stores = new IdentityHashMap<>();
        for (Member member : ordered) {
            Objects.requireNonNull(member, "member");
            // Slot, module id and store instance must each be unique. The IdentityHashMap compares
            // stores by reference, not by equals.
            if (!slots.add(member.slot()) || !ids.add(member.moduleId())
                    || stores.put(member.store(), Boolean.TRUE) != null) {
                throw new IllegalArgumentException(
                        "Bank modules require unique slots, identities and backing stores");
            }
        }
        // Slot order lets snapshots, the after array and the identity checks compare modules by
        // index.
        ordered.sort(Comparator.comparingInt(Member::slot));
        return List.copyOf(ordered);
    }

    private static boolean sameMembershipIdentities(List<Member> first, List<Member> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int index = 0; index < first.size(); index++) {
            // Stores are not compared here, so a store swap at the same revision passes this check
            // but still bumps generation.
            if (first.get(index).slot() != second.get(index).slot()
                    || !first.get(index).moduleId().equals(second.get(index).moduleId())) {
                return false;
            }
        }
        return true;
    }

    public record Member(int slot, UUID moduleId, EnergyStore store) {
        public Member {
            Objects.requireNonNull(moduleId, "moduleId");
            Objects.requireNonNull(store, "store");
            if (slot < 0 || slot >= MAX_MODULES) {
                throw new IllegalArgumentException("Bank slot must be between zero and seven");
            }
            // Each module must match the bank's constants: capacity 65536, LV, and 64 per transfer
            // in both directions.
            if (store.capacity() != 65536L || store.tier() != VoltageTier.LV
                    || store.maxInputPerTransfer() != TRANSFER_PER_TICK
                    || store.maxOutputPerTransfer() != TRANSFER_PER_TICK) {
                throw new IllegalArgumentException(
                        "Bank module must be an ordinary stationary LV battery");
            }
        }
    }

    public record MemberState(Member member, long stored) {
    }

    public record Snapshot(UUID bankId, long revision, long tick, long generation,
            List<MemberState> members, long stored, long capacity,
            long receivedThisTick, long dischargedThisTick) {
        public Snapshot {
            members = List.copyOf(members);
        }
    }

    /**
     * Planned per-module values together with the snapshot they were computed from. It is used by
     * calling validate and then commitQuietly, both under the bank's monitor and store locks.
     */
    public static final class Reservation {
        private final BatteryBankStorage owner;
        private final Snapshot before;
        private final long resultingStored;
        private final long charged;
        private final long discharged;
        private final long[] after;
        private boolean validated;
        private boolean committed;

        private Reservation(BatteryBankStorage owner, Snapshot before, long resultingStored,
                long charged, long discharged, long[] after) {
            this.owner = owner;
            this.before = before;
            this.resultingStored = resultingStored;
            this.charged = charged;
            this.discharged = discharged;
            this.after = after;
        }

        public Snapshot before() {
            return before;
        }

        public long resultingStored() {
            return resultingStored;
        }

        public long charged() {
            return charged;
        }

        public long discharged() {
            return discharged;
        }

        public boolean validate() {
            synchronized (owner) {
                return owner.locked(() -> {
                    // Storing the latest result means a failed re-validation blocks a later
                    // commit.
                    validated = owner.validateLocked(this, true);
                    return validated;
                });
            }
        }

        public List<Member> commitQuietly() {
            synchronized (owner) {
                return owner.locked(() -> owner.commitLocked(this));
            }
        }
    }
}
