/*
 * Keeps each network's owner-set public charging settings under one revision counter, plus a
 * per-tick ledger of energy already granted to public customers. Owners change settings through
 * configure, configureSettings or setEnabled. Each of these bumps the revision only when the
 * stored settings actually change. Callers read remaining budgets, then call debit with the
 * revision they saw; a changed revision rejects the request, and a new tick clears what was spent.
 * snapshot and restore carry settings and revision across saves, while the spent ledgers are never
 * saved and start empty.
 */
package com.cynovio.powerworks.access;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Revision-locked public charging policy and immediate-use ledger.
 *
 * <p>Budgets exist only for the server tick where they were consumed. A later tick is a fresh window
 * even when the public-charging revision has not changed.
 */
public final class PublicChargingState {
    /**
     * Upper bound on networks in a snapshot and in one debit request.
     */
    private static final int MAXIMUM_CONFIGURED_NETWORKS = 1024;

    private final NetworkRegistry registry;
    private final Map<UUID, PublicChargingSettings> configured = new HashMap<>();
    /**
     * Total granted per network during the current tick; cleared by advance.
     */
    private final Map<UUID, Long> spent = new HashMap<>();
    /**
     * Granted per network and then per owner during the current tick; cleared together with spent.
     */
    private final Map<UUID, Map<UUID, Long>> ownerSpent = new HashMap<>();
    /**
     * Bumped by each settings change that is actually stored; debit callers must present the value
     * they read.
     */
    private long revision;
    /**
     * Starts below any valid tick so the first advance always opens a fresh window.
     */
    private long tick = -1L;

    public PublicChargingState(NetworkRegistry registry) {
        this.registry = Objects.requireNonNull(registry);
    }

    public long revision() {
        return revision;
    }

    /**
     * Networks never configured report the shared default, which is disabled with remembered
     * limits 30 and 15 and reserve 25.
     */
    public PublicChargingSettings settings(UUID network) {
        return configured.getOrDefault(network, PublicChargingSettings.DEFAULT);
    }

    public PublicChargingPolicy policy(UUID network) {
        return settings(network).effectivePolicy();
    }

    public void configure(UUID actor, UUID network, PublicChargingPolicy policy) {
        requireOwner(actor, network);
        Objects.requireNonNull(policy);
        // A request whose enabled() is false keeps the previously remembered total and per-owner
        // limits and takes only the reserve percent from the request: remembered 30/15/25 plus
        // such a request with reserve 40 stores disabled settings with 30/15/40.
        PublicChargingPolicy remembered = settings(network).remembered();
        configureSettings(actor, network, policy.enabled()
                ? new PublicChargingSettings(true, policy)
                : new PublicChargingSettings(false, new PublicChargingPolicy(
                        remembered.totalInput(), remembered.perOwnerInput(),
                        policy.reservePercent())));
    }

    public void configureSettings(UUID actor, UUID network, PublicChargingSettings settings) {
        requireOwner(actor, network);
        Objects.requireNonNull(settings);
        // Writing identical settings changes nothing and leaves the revision alone, so pending
        // debits stay valid.
        if (settings(network).equals(settings)) {
            return;
        }
        // Checked before the put so an exhausted counter never leaves new settings stored without
        // a new revision.
        if (revision == Long.MAX_VALUE) {
            throw new IllegalStateException("Public charging revision exhausted");
        }
        configured.put(network, settings);
        revision++;
    }

    /** Preserves remembered caps while changing the runtime service state. */
    public void setEnabled(UUID actor, UUID network, boolean enabled) {
        // The owner check runs before settings(network) is read; configureSettings repeats it.
        requireOwner(actor, network);
        configureSettings(actor, network,
                new PublicChargingSettings(enabled, settings(network).remembered()));
    }

    /**
     * An unregistered network fails the same way as a wrong owner.
     */
    private void requireOwner(UUID actor, UUID network) {
        NetworkPolicy policy = registry.policy(network);
        if (policy == null || !policy.owner().equals(actor)) {
            throw new SecurityException("Network owner required");
        }
    }

    /**
     * Persisted form; each policy must equal its setting's effectivePolicy, so the two maps are
     * redundant and cross-checked.
     */
    public record Snapshot(long revision, Map<UUID, PublicChargingPolicy> policies,
            Map<UUID, PublicChargingSettings> settings) {
        /**
         * Accepts the policies-only form, deriving settings with PublicChargingSettings.legacy.
         */
        public Snapshot(long revision, Map<UUID, PublicChargingPolicy> policies) {
            this(revision, policies, legacySettings(policies));
        }

        public Snapshot {
            Objects.requireNonNull(policies);
            Objects.requireNonNull(settings);
            // Rejects a negative revision, more than 1024 networks, or key sets that differ
            // between the two maps.
            if (revision < 0 || policies.size() > MAXIMUM_CONFIGURED_NETWORKS
                    || !policies.keySet().equals(settings.keySet())) {
                throw new IllegalArgumentException("Invalid public charging snapshot");
            }
            for (var entry : policies.entrySet()) {
                UUID network = entry.getKey();
                PublicChargingPolicy policy = entry.getValue();
                NetworkPolicy.validIdentity(network);
                PublicChargingSettings setting = settings.get(network);
                // A policy that disagrees with what its settings produce is refused, e.g. a policy
                // with positive limits stored beside disabled settings whose effective policy has
                // zero limits.
                if (policy == null || setting == null || !policy.equals(setting.effectivePolicy())) {
                    throw new IllegalArgumentException("Inconsistent public charging snapshot");
                }
            }
            // Copies are taken after validation, so later changes to the caller's maps do not
            // reach the snapshot.
            policies = Map.copyOf(policies);
            settings = Map.copyOf(settings);
        }

        private static Map<UUID, PublicChargingSettings> legacySettings(
                Map<UUID, PublicChargingPolicy> policies) {
            Objects.requireNonNull(policies);
            var converted = new HashMap<UUID, PublicChargingSettings>();
            policies.forEach((network, policy) ->
                    converted.put(network, PublicChargingSettings.legacy(policy)));
            return converted;
        }
    }

    public Snapshot snapshot() {
        var policies = new HashMap<UUID, PublicChargingPolicy>();
        configured.forEach((network, setting) ->
                policies.put(network, setting.effectivePolicy()));
        // configured is passed as is; the compact constructor copies it.
        return new Snapshot(revision, policies, configured);
    }

    public static PublicChargingState restore(NetworkRegistry registry, Snapshot snapshot) {
        Objects.requireNonNull(snapshot);
        var restored = new PublicChargingState(registry);
        // Every saved network must still be registered, or the whole restore fails.
        snapshot.settings.forEach((network, setting) -> {
            if (registry.policy(network) == null) {
                throw new IllegalArgumentException("Unknown public charging network");
            }
            restored.configured.put(network, setting);
        });
        // Ledgers are not restored; the new state starts at tick -1 with empty spend maps.
        restored.revision = snapshot.revision;
        return restored;
    }

    private void advance(long now) {
        // Equal ticks are allowed so several calls in one tick share one window.
        if (now < 0 || now < tick) {
            throw new IllegalArgumentException("Public charging tick moved backwards");
        }
        // Only a new tick clears the ledgers; repeated calls for the same tick keep what was
        // already spent.
        if (now != tick) {
            tick = now;
            spent.clear();
            ownerSpent.clear();
        }
    }

    public long remaining(long now, UUID network) {
        advance(now);
        // Clamped at zero because a lowered limit may fall under what was already spent this tick;
        // a total of 30 with 12 spent leaves 18.
        return Math.max(0, policy(network).totalInput()
                - spent.getOrDefault(network, 0L));
    }

    public long remaining(long now, UUID network, UUID owner) {
        NetworkPolicy.validIdentity(owner);
        advance(now);
        return Math.max(0, policy(network).perOwnerInput()
                - ownerSpent.getOrDefault(network, Map.of()).getOrDefault(owner, 0L));
    }

    /**
     * Validates every requested owner-network debit before any ledger update. Success
     * applies the complete set; a rejected request leaves all ledgers unchanged.
     */
    public void debit(long now, long expectedRevision,
            Map<UUID, Map<UUID, Long>> network) {
        // advance runs first so a new tick clears the ledgers before limits are compared; the
        // remaining calls below then see the same tick and change nothing.
        advance(now);
        // A configuration change since the caller read its limits rejects the whole request.
        if (expectedRevision != revision) {
            throw new SecurityException("Public charging configuration changed");
        }
        if (network.size() > MAXIMUM_CONFIGURED_NETWORKS) {
            throw new IllegalArgumentException("Too many public networks");
        }
        // Holds the checked per-network owner maps; nothing touches spent or ownerSpent until
        // every network has passed.
        var copy = new HashMap<UUID, Map<UUID, Long>>();
        network.forEach((networkId, owners) -> {
            if (owners.size() > 4096
                    || registry.policy(networkId) == null) {
                throw new IllegalArgumentException("Invalid public ledger");
            }
            // Copied so the checked values are the ones applied later; Map.copyOf also throws on
            // null owners or amounts.
            Map<UUID, Long> values = Map.copyOf(owners);
            long total = 0;
            for (var debit : values.entrySet()) {
                long amount = debit.getValue();
                // Each owner is checked against its own allowance: with per-owner 15 and 6 already
                // spent, an amount of 10 exceeds the remaining 9 and fails.
                if (amount < 0 || amount > remaining(now, networkId, debit.getKey())) {
                    throw new IllegalArgumentException("Public owner limit exceeded");
                }
                // addExact turns an overflowing sum into an exception instead of a small wrapped
                // total.
                total = Math.addExact(total, amount);
            }
            // The owners' sum must fit the network's remaining total: with total 30, owners asking
            // 10 and 15 give 25, which passes only if no more than 5 was spent already.
            if (total > remaining(now, networkId)) {
                throw new IllegalArgumentException("Public network limit exceeded");
            }
            copy.put(networkId, values);
        });
        // Applied only after every network passed; merge adds to amounts already spent this tick.
        copy.forEach((networkId, owners) -> owners.forEach((owner, amount) -> {
            spent.merge(networkId, amount, Math::addExact);
            ownerSpent.computeIfAbsent(networkId, ignored -> new HashMap<>())
                    .merge(owner, amount, Math::addExact);
        }));
    }
}
