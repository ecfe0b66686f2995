/*
 * Keeps each owner's home network, a bounded cache of player display names and pending membership
 * offers on top of a NetworkRegistry, and counts changes to its own maps in a revision number.
 * Each mutator checks ownership through the registry first. It then calls changeReady, so it fails
 * before touching state, and only then changes maps and increments revision. Offers come from
 * invite and leave through accept, decline, cancel, setMember, expire or replacement by a newer
 * invite for the same network and recipient. restore re-checks ownership against the supplied
 * registry, so that registry must already hold its networks.
 */
package com.cynovio.powerworks.access;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Authoritative two-step membership workflow and durable management identity. */
public final class NetworkWorkspace {
    public static final int MAX_OWNED_NETWORKS = 32;
    /**
     * When the cache is full, remember evicts the earliest-inserted player to make room.
     */
    public static final int MAX_NAMES = 4_096;
    public static final int MAX_OFFERS = 256;
    public static final int MAX_OUTGOING_OFFERS = 16;
    /**
     * An offer expires this many units after the now passed to invite, in whatever units the
     * caller's clock uses.
     */
    public static final long OFFER_LIFETIME = 168_000L;

    private final NetworkRegistry registry;
    /**
     * Holds only recorded homes; owners without an entry fall back to their first registry network
     * in peekHome.
     */
    private final Map<UUID, UUID> homes = new LinkedHashMap<>();
    private final Map<UUID, String> names = new LinkedHashMap<>();
    private final Map<UUID, Offer> offers = new LinkedHashMap<>();
    /**
     * Incremented after each change made here; restore replaces it with the saved value.
     */
    private long revision;

    public NetworkWorkspace(NetworkRegistry registry) {
        this.registry = Objects.requireNonNull(registry);
    }

    public long revision() {
        return revision;
    }

    public NetworkRegistry registry() {
        return registry;
    }

    public boolean hasRecordedHome(UUID owner) {
        return homes.containsKey(owner);
    }

    public String name(UUID player) {
        // Players never remembered yield the empty string.
        return names.getOrDefault(player, "");
    }

    public List<NetworkPolicy> owned(UUID owner) {
        return registry.snapshot().networks().stream().filter(p -> p.owner().equals(owner)).toList();
    }

    public UUID peekHome(UUID owner) {
        UUID saved = homes.get(owner);
        if (saved != null) return saved;
        // Falls back to the first owned network in registry snapshot order, or null when the owner
        // has none; nothing is recorded here.
        return owned(owner).stream().findFirst().map(NetworkPolicy::id).orElse(null);
    }

    /** Resolves the durable home in this authoritative workspace, creating one when absent. */
    public NetworkPolicy home(UUID owner, UUID proposedId) {
        NetworkPolicy.validIdentity(owner);
        // An owner with no networks gets a new one under proposedId; a derived home is written
        // into homes so peekHome keeps returning it after more networks are created.
        UUID existing = peekHome(owner);
        if (existing == null) return create(owner, proposedId, "Private network");
        // Only a derived, unrecorded home counts as a change, so repeat calls leave revision
        // alone.
        if (!homes.containsKey(owner)) {
            changeReady();
            homes.put(owner, existing);
            revision++;
        }
        return registry.policy(existing);
    }

    public NetworkPolicy create(UUID actor, UUID id, String name) {
        NetworkPolicy.validIdentity(actor);
        if (owned(actor).size() >= MAX_OWNED_NETWORKS) throw new IllegalStateException("Owner network limit");
        // Read before registry.create so the new network cannot be its own fallback: an owner with
        // no networks who creates A gets A as home, while an owner whose home was only derived
        // gets that derived network recorded instead.
        UUID previousHome = peekHome(actor);
        changeReady();
        NetworkPolicy policy = registry.create(id, actor, name);
        homes.putIfAbsent(actor, previousHome == null ? id : previousHome);
        revision++;
        return policy;
    }

    public void setHome(UUID actor, UUID id) {
        managed(actor, id);
        // Re-selecting the current home returns before changeReady and costs no revision.
        if (id.equals(homes.get(actor))) return;
        changeReady();
        homes.put(actor, id);
        revision++;
    }

    public void remember(UUID player, String name) {
        NetworkPolicy.validIdentity(player);
        // Names are 1 to 16 ASCII letters, digits or underscores, the same check restore applies
        // to saved names.
        if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) throw new IllegalArgumentException("Invalid player display name");
        if (name.equals(names.get(player))) return;
        changeReady();
        // Re-putting an existing player keeps its insertion slot, so eviction takes the player
        // first remembered, not the least recently renamed.
        if (!names.containsKey(player) && names.size() >= MAX_NAMES) names.remove(names.keySet().iterator().next());
        names.put(player, name);
        revision++;
    }

    public Offer invite(UUID actor, UUID source, UUID recipient, UUID offerId, long now) {
        managed(actor, source);
        NetworkPolicy.validIdentity(recipient);
        NetworkPolicy.validIdentity(offerId);
        // The upper bound on now keeps now + OFFER_LIFETIME from overflowing long.
        if (actor.equals(recipient) || now < 0L || now > Long.MAX_VALUE - OFFER_LIFETIME) throw new IllegalArgumentException("Invalid invitation");
        if (offers.containsKey(offerId)) throw new IllegalArgumentException("Duplicate invitation identity");
        // A re-invite for an existing network and recipient pair removes the old offer below, so
        // it is allowed even at the 256-total or 16-per-sender limit.
        boolean replacing = offers.values().stream().anyMatch(o -> o.source().equals(source) && o.recipient().equals(recipient));
        long outgoing = offers.values().stream().filter(o -> o.sender().equals(actor)).count();
        if (!replacing && (offers.size() >= MAX_OFFERS || outgoing >= MAX_OUTGOING_OFFERS)) throw new IllegalStateException("Invitation limit");
        changeReady();
        // Keeps at most one offer per network and recipient pair, which restore also demands.
        offers.values().removeIf(o -> o.source().equals(source) && o.recipient().equals(recipient));
        Offer offer = new Offer(offerId, source, actor, recipient, now + OFFER_LIFETIME);
        offers.put(offerId, offer);
        revision++;
        return offer;
    }

    public void accept(UUID actor, UUID id, UUID destination, long now) {
        // Checks run in order: addressed, unexpired offer; the recipient owns the destination; the
        // sender still owns the source. All run before changeReady, so any failure leaves the
        // offer pending.
        Offer offer = addressed(actor, id, now);
        managed(actor, destination);
        managed(offer.sender(), offer.source());
        changeReady();
        registry.approveTransfer(offer.sender(), offer.source(), actor, destination);
        // The offer is removed only after approveTransfer returns, so if the registry throws, the
        // offer stays and revision is unchanged.
        offers.remove(id);
        revision++;
    }

    public void decline(UUID actor, UUID id) {
        Offer offer = offers.get(id);
        // Expiry is not checked here; a missing id and a wrong recipient raise the same exception.
        if (offer == null || !offer.recipient().equals(actor)) throw new SecurityException("Not the recipient");
        changeReady();
        offers.remove(id);
        revision++;
    }

    public void cancel(UUID actor, UUID id) {
        Offer offer = offers.get(id);
        // Only the sender recorded in the offer may cancel; ownership of the source is not
        // re-checked.
        if (offer == null || !offer.sender().equals(actor)) throw new SecurityException("Not the sender");
        changeReady();
        offers.remove(id);
        revision++;
    }

    public void setMember(UUID actor, UUID network, UUID member, Set<NetworkPermission> rights) {
        managed(actor, network);
        changeReady();
        registry.setMember(actor, network, member, rights);
        // Pending offers from this network to this member are dropped after the registry change,
        // and revision moves only when one was removed.
        boolean removed = offers.values().removeIf(o -> o.source().equals(network) && o.recipient().equals(member));
        if (removed) revision++;
    }

    public void rename(UUID actor, UUID network, String name) {
        managed(actor, network);
        // Goes straight to the registry and leaves this workspace's revision untouched.
        registry.rename(actor, network, name);
    }

    public void expire(long now) {
        if (now < 0L) throw new IllegalArgumentException("Invalid world time");
        // An expiry at or before now counts as expired, matching addressed; with none expired,
        // revision stays unchanged.
        if (offers.values().stream().noneMatch(o -> o.expires() <= now)) return;
        changeReady();
        offers.values().removeIf(o -> o.expires() <= now);
        revision++;
    }

    public List<Offer> incoming(UUID player) {
        return orderedOffers().stream().filter(o -> o.recipient().equals(player)).toList();
    }

    public List<Offer> outgoing(UUID player) {
        return orderedOffers().stream().filter(o -> o.sender().equals(player)).toList();
    }

    private List<Offer> orderedOffers() {
        // Sorting by the id's string form gives incoming, outgoing and snapshot a stable order
        // independent of insertion.
        return offers.values().stream().sorted(Comparator.comparing(o -> o.id().toString())).toList();
    }

    private NetworkPolicy managed(UUID actor, UUID network) {
        NetworkPolicy policy = registry.policy(network);
        // A missing network and one owned by someone else fail alike.
        if (policy == null || !policy.owner().equals(actor)) throw new SecurityException("Only the owner may manage this network");
        return policy;
    }

    private Offer addressed(UUID actor, UUID id, long now) {
        Offer offer = offers.get(id);
        if (offer == null || !offer.recipient().equals(actor) || now < 0L || offer.expires() <= now) throw new SecurityException("Invitation absent or expired");
        return offer;
    }

    private void changeReady() {
        // Stops a change rather than letting revision wrap to a negative value.
        if (revision == Long.MAX_VALUE) throw new IllegalStateException("Management revision exhausted");
    }

    public Snapshot snapshot() {
        return new Snapshot(revision, homes, names, orderedOffers());
    }

    public static NetworkWorkspace restore(NetworkRegistry registry, Snapshot snapshot) {
        // Allows up to 32 × 32 = 1,024 homes, 4,096 names and 256 offers, the same counts the
        // codec enforces while reading.
        if (snapshot.revision() < 0L || snapshot.homes().size() > MAX_OWNED_NETWORKS * 32 || snapshot.names().size() > MAX_NAMES || snapshot.offers().size() > MAX_OFFERS) throw new IllegalArgumentException("Management limits");
        NetworkWorkspace result = new NetworkWorkspace(registry);
        snapshot.homes().forEach((owner, id) -> {
            NetworkPolicy.validIdentity(owner);
            result.managed(owner, id);
            result.homes.put(owner, id);
        });
        // Names pass through remember for its format check; the revision increments this causes
        // are replaced when the saved revision is set at the end.
        snapshot.names().forEach(result::remember);
        for (Offer offer : snapshot.offers()) {
            // Expired offers are kept; only the sender's ownership of the source is checked here.
            result.managed(offer.sender(), offer.source());
            if (result.offers.putIfAbsent(offer.id(), offer) != null) throw new IllegalArgumentException("Duplicate invitation");
        }
        // Two offers from network N to player P give fewer distinct pairs than offers and are
        // rejected.
        if (result.offers.values().stream().map(o -> List.of(o.source(), o.recipient())).distinct().count() != result.offers.size()) throw new IllegalArgumentException("Duplicate invitation pair");
        for (UUID sender : result.offers.values().stream().map(Offer::sender).distinct().toList()) if (result.outgoing(sender).size() > MAX_OUTGOING_OFFERS) throw new IllegalArgumentException("Sender invitation limit");
        result.revision = snapshot.revision();
        return result;
    }

    public record Offer(UUID id, UUID source, UUID sender, UUID recipient, long expires) {
        public Offer {
            for (UUID value : List.of(id, source, sender, recipient)) NetworkPolicy.validIdentity(value);
            if (sender.equals(recipient) || expires < 0L) throw new IllegalArgumentException("Invalid invitation");
        }
    }

    public record Snapshot(long revision, Map<UUID, UUID> homes, Map<UUID, String> names, List<Offer> offers) {
        public Snapshot {
            // Map.copyOf and List.copyOf make unmodifiable copies and throw NullPointerException
            // on null entries, which the codec turns into IOException.
            homes = Map.copyOf(homes);
            names = Map.copyOf(names);
            offers = List.copyOf(offers);
        }
    }
}
