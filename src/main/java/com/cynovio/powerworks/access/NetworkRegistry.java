/*
 * Keeps every logical network's NetworkPolicy by id, with a revision counter that goes up once for
 * each call that actually changes stored state. Owner-only operations check the caller through
 * managed() and then build a new policy rather than editing the old one, so replace() can drop
 * results equal to the old policy without touching the revision. Queries return false for unknown
 * network ids. snapshot() and restore() round-trip the map and revision, and the snapshot sorts by
 * id so its order does not depend on creation order.
 */
package com.cynovio.powerworks.access;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Server-owned collection of distinct logical networks.
 */
public final class NetworkRegistry {
    public static final int MAX_NETWORKS = 1024;
    /**
     * Insertion-ordered, but snapshot() re-sorts, so nothing outside relies on this order.
     */
    private final Map<UUID,NetworkPolicy> networks=new LinkedHashMap<>();
    /**
     * Compared by NetworkRouteAuthorizer.Plan to detect that access rules changed after a plan was
     * made.
     */
    private long revision;

    public NetworkRegistry(){}
    /**
     * Rejects a negative revision, more than MAX_NETWORKS entries, or a repeated id; putIfAbsent
     * finds duplicates while filling the map, and the half-built object is discarded when the
     * constructor throws.
     */
    private NetworkRegistry(Snapshot value){
        if(value.revision()<0||value.networks().size()>MAX_NETWORKS)throw new IllegalArgumentException("Invalid registry snapshot");
        for(NetworkPolicy network:value.networks())if(networks.putIfAbsent(network.id(),network)!=null)throw new IllegalArgumentException("Duplicate network identity");
        revision=value.revision();
    }
    public static NetworkRegistry restore(Snapshot value){return new NetworkRegistry(Objects.requireNonNull(value));}
    public long revision(){return revision;}
    public NetworkPolicy policy(UUID network){return networks.get(network);}
    public NetworkPolicy create(UUID network,UUID owner,String name){
        // The policy is built before the existence and limit checks, so an exception from
        // privateNetwork comes first; the revision moves only once both checks pass.
        NetworkPolicy created=NetworkPolicy.privateNetwork(network,owner,name);
        if(networks.containsKey(network))throw new IllegalArgumentException("Network already exists");
        if(networks.size()>=MAX_NETWORKS)throw new IllegalStateException("World network limit");
        changed();networks.put(network,created);return created;
    }
    /**
     * An empty permission set removes the user, and a non-empty one replaces their rights
     * outright; the owner can never be the target.
     */
    public void setMember(UUID actor,UUID network,UUID user,Set<NetworkPermission> permissions){
        NetworkPolicy old=managed(actor,network);NetworkPolicy.validIdentity(user);
        if(user.equals(old.owner()))throw new IllegalArgumentException("Owner cannot be removed or demoted");
        Map<UUID,Set<NetworkPermission>> members=new LinkedHashMap<>(old.members());
        // Set.copyOf keeps later edits to the caller's set out of the stored policy.
        Set<NetworkPermission> rights=Set.copyOf(Objects.requireNonNull(permissions));
        if(rights.isEmpty())members.remove(user);else members.put(user,rights);
        replace(old,new NetworkPolicy(old.id(),old.owner(),old.name(),members,old.publicPermissions()));
    }
    public void setPublic(UUID actor,UUID network,Set<NetworkPermission> permissions){
        NetworkPolicy old=managed(actor,network);
        replace(old,new NetworkPolicy(old.id(),old.owner(),old.name(),old.members(),permissions));
    }
    public void rename(UUID actor,UUID network,String name){
        NetworkPolicy old=managed(actor,network);
        replace(old,new NetworkPolicy(old.id(),old.owner(),name,old.members(),old.publicPermissions()));
    }

    public boolean permits(UUID network,UUID user,NetworkPermission permission){
        NetworkPolicy policy=networks.get(network);return policy!=null&&policy.permits(user,permission);
    }
    /**
     * Directional: for a source network A owned by P and a sink network B owned by Q, energy may
     * flow only if A grants Q CONSUME and B grants P SUPPLY. Same network is always allowed, and a
     * null or unknown id gives false.
     */
    public boolean allowsTransfer(UUID source,UUID sink){
        NetworkPolicy from=networks.get(source),to=networks.get(sink);
        if(from==null||to==null)return false;
        if(from.id().equals(to.id()))return true;
        return from.permits(to.owner(),NetworkPermission.CONSUME)&&to.permits(from.owner(),NetworkPermission.SUPPLY);
    }
    /**
     * A link needs only one of the two directions to be allowed.
     */
    public boolean allowsConnection(UUID first,UUID second){return allowsTransfer(first,second)||allowsTransfer(second,first);}
    /**
     * Both actors must own their networks. It grants exactly the two rights allowsTransfer(source,
     * sink) checks, merged with any rights the actor already held, and writes both policies under
     * a single revision step.
     */
    public void approveTransfer(UUID supplyActor,UUID source,UUID consumeActor,UUID sink){
        NetworkPolicy supply=managed(supplyActor,source),consume=managed(consumeActor,sink);
        // Runs after managed(), so ownership errors are reported before this one.
        if(supplyActor.equals(consumeActor))throw new IllegalArgumentException("Sharing requires different owners");
        Map<UUID,Set<NetworkPermission>> supplyMembers=new LinkedHashMap<>(supply.members());
        EnumSet<NetworkPermission> outboundRights=EnumSet.noneOf(NetworkPermission.class);
        outboundRights.addAll(supplyMembers.getOrDefault(consumeActor,Set.of()));outboundRights.add(NetworkPermission.CONSUME);
        supplyMembers.put(consumeActor,outboundRights);
        Map<UUID,Set<NetworkPermission>> consumeMembers=new LinkedHashMap<>(consume.members());
        EnumSet<NetworkPermission> inboundRights=EnumSet.noneOf(NetworkPermission.class);
        inboundRights.addAll(consumeMembers.getOrDefault(supplyActor,Set.of()));inboundRights.add(NetworkPermission.SUPPLY);
        consumeMembers.put(supplyActor,inboundRights);
        NetworkPolicy nextSupply=new NetworkPolicy(supply.id(),supply.owner(),supply.name(),supplyMembers,supply.publicPermissions());
        NetworkPolicy nextConsume=new NetworkPolicy(consume.id(),consume.owner(),consume.name(),consumeMembers,consume.publicPermissions());
        // If both grants were already present, nothing is stored and the revision stays put.
        if(nextSupply.equals(supply)&&nextConsume.equals(consume))return;
        changed();networks.put(source,nextSupply);networks.put(sink,nextConsume);
    }
    public Snapshot snapshot(){
        ArrayList<NetworkPolicy> values=new ArrayList<>(networks.values());
        // Sorted by the id's string form, which gives a fixed order for saving.
        values.sort(Comparator.comparing(policy->policy.id().toString()));
        return new Snapshot(revision,values);
    }
    private NetworkPolicy managed(UUID actor,UUID network){
        NetworkPolicy policy=networks.get(network);
        // A missing network and a non-owner get the same exception and message.
        if(policy==null||!policy.owner().equals(actor))throw new SecurityException("Only the network owner may manage access");
        return policy;
    }
    private void replace(NetworkPolicy old,NetworkPolicy replacement){
        if(old.equals(replacement))return;
        changed();networks.put(old.id(),replacement);
    }
    private void changed(){
        // Checked before any put, so when the counter is exhausted the map is left unchanged.
        if(revision==Long.MAX_VALUE)throw new IllegalStateException("Registry revision exhausted");
        revision++;
    }

    /**
     * List.copyOf rejects null entries and keeps the snapshot from changing when the caller's list
     * does.
     */
    public record Snapshot(long revision,List<NetworkPolicy> networks){public Snapshot{networks=List.copyOf(Objects.requireNonNull(networks));}}
}
