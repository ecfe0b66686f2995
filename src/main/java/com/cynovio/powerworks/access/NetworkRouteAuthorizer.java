/*
 * Turns the registry's ownership rules into, for each sink node, the set of source node ids that
 * may not feed it, and freezes these sets in a Plan together with the registry revision at that
 * moment and the node list. Consumers go into one map and batteries into a separate charging map.
 * The Plan checks that revision again before it hands out its maps or solves. A permission change
 * between planning and solving therefore fails with SecurityException instead of moving energy
 * under old rules. solve() passes the maps to DistributionSolver.solve only for the exact planned
 * node list.
 */
package com.cynovio.powerworks.access;

import com.cynovio.powerworks.distribution.DistributionSolver;
import com.cynovio.powerworks.distribution.PublicChargingGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Reconciles ownership policy with a prospective machine graph before energy moves.
 */
public final class NetworkRouteAuthorizer {
    /**
     * Batteries count as both source and sink; e.g. 1000 generators and 1001 consumers give
     * 1,001,000 pairs and are rejected.
     */
    public static final long MAX_AUTHORIZATION_PAIRS = 1_000_000L;
    private NetworkRouteAuthorizer(){}

    public static Plan prepare(NetworkRegistry registry,List<DistributionSolver.Node> nodes,Map<Long,UUID> nodeNetworks,Map<Long,Set<Long>> existingForbidden){
        Objects.requireNonNull(registry);Objects.requireNonNull(nodeNetworks);Objects.requireNonNull(nodes);Objects.requireNonNull(existingForbidden);
        if(nodes.size()>8192)throw new IllegalArgumentException("Authorization node limit");
        List<DistributionSolver.Node> sources=nodes.stream().filter(n->n.kind()==DistributionSolver.Kind.GENERATOR||n.kind()==DistributionSolver.Kind.BATTERY).toList();
        long sinks=nodes.stream().filter(n->n.kind()==DistributionSolver.Kind.CONSUMER||n.kind()==DistributionSolver.Kind.BATTERY).count();
        // int times long is computed as long, so the product cannot overflow here.
        if(sources.size()*sinks>MAX_AUTHORIZATION_PAIRS)throw new IllegalArgumentException("Authorization pair limit");
        HashMap<Long,Set<Long>> forbidden=new HashMap<>(),forbiddenCharging=new HashMap<>();
        // Entries from existingForbidden are copied into the consumer map and then extended,
        // including sink ids that are not among the nodes.
        existingForbidden.forEach((sink,blocked)->forbidden.put(sink,new HashSet<>(blocked)));
        for(DistributionSolver.Node sink:nodes){
            if(sink.kind()!=DistributionSolver.Kind.CONSUMER&&sink.kind()!=DistributionSolver.Kind.BATTERY)continue;
            // computeIfAbsent gives every sink an entry, even when nothing ends up blocked.
            Set<Long> blocked=(sink.kind()==DistributionSolver.Kind.BATTERY?forbiddenCharging:forbidden).computeIfAbsent(sink.id(),ignored->new HashSet<>());
            // A node never blocks itself, and a battery sink is checked only against generator
            // sources. Otherwise a source is blocked when allowsTransfer fails, including when
            // either node has no network in nodeNetworks; e.g. a generator on A feeding a consumer
            // on B with no approval gets blocked.
            for(DistributionSolver.Node source:sources)if(source.id()!=sink.id()&&!(sink.kind()==DistributionSolver.Kind.BATTERY&&source.kind()!=DistributionSolver.Kind.GENERATOR)&&!registry.allowsTransfer(nodeNetworks.get(source.id()),nodeNetworks.get(sink.id())))blocked.add(source.id());
        }
        // The revision is read after the maps are built; any registry change after this makes the
        // plan stale.
        return new Plan(registry,registry.revision(),List.copyOf(nodes),forbidden,forbiddenCharging);
    }

    public static final class Plan {
        private final NetworkRegistry registry;
        private final long revision;
        private final List<DistributionSolver.Node> nodes;
        private final Map<Long,Set<Long>> forbiddenSources;
        private final Map<Long,Set<Long>> forbiddenChargingSources;
        private Plan(NetworkRegistry registry,long revision,List<DistributionSolver.Node> nodes,Map<Long,Set<Long>> forbiddenSources,Map<Long,Set<Long>> forbiddenChargingSources){
            this.registry=registry;this.revision=revision;this.nodes=nodes;
            // Both maps are deep-copied into immutable form, so later changes to the working sets
            // cannot reach the plan.
            HashMap<Long,Set<Long>> immutable=new HashMap<>();forbiddenSources.forEach((sink,blocked)->immutable.put(sink,Set.copyOf(blocked)));this.forbiddenSources=Map.copyOf(immutable);
            HashMap<Long,Set<Long>> chargingImmutable=new HashMap<>();forbiddenChargingSources.forEach((sink,blocked)->chargingImmutable.put(sink,Set.copyOf(blocked)));this.forbiddenChargingSources=Map.copyOf(chargingImmutable);
        }
        public long revision(){return revision;}
        public Map<Long,Set<Long>> forbiddenSources(){requireCurrent();return forbiddenSources;}
        public Map<Long,Set<Long>> forbiddenChargingSources(){requireCurrent();return forbiddenChargingSources;}
        public void requireCurrent(){if(registry.revision()!=revision)throw new SecurityException("Network access changed; discard unpaid selection and solve again");}
        /**
         * Each position must stay identical or be a consumer with the same id, tier and throughput
         * and no more demand. Rebuilding the original with Node.consumer and the original demand
         * checks all of that at once. E.g. demand 500 to 300 is accepted, while 500 to 600 or any
         * change to a generator throws.
         */
        public Plan reselectConsumerDemand(List<DistributionSolver.Node> reselectedNodes){
            requireCurrent();reselectedNodes=List.copyOf(reselectedNodes);
            if(nodes.size()!=reselectedNodes.size())throw new SecurityException("Access selection shape changed");
            for(int i=0;i<nodes.size();i++){
                DistributionSolver.Node original=nodes.get(i),replacement=reselectedNodes.get(i);
                if(original.equals(replacement))continue;
                if(original.kind()!=DistributionSolver.Kind.CONSUMER||replacement.kind()!=DistributionSolver.Kind.CONSUMER||replacement.demand()>original.demand()||!original.equals(DistributionSolver.Node.consumer(replacement.id(),replacement.tier(),replacement.throughput(),original.demand())))throw new SecurityException("Only a lower consumer demand may reselect this access plan");
            }
            // The new plan keeps the old revision and forbidden maps, since lowering demand does
            // not change who may supply whom.
            return nodes.equals(reselectedNodes)?this:new Plan(registry,revision,reselectedNodes,forbiddenSources,forbiddenChargingSources);
        }
        /**
         * Passes no public charging groups and no deferred generators.
         */
        public DistributionSolver.Result solve(List<DistributionSolver.Node> candidateNodes,List<DistributionSolver.Link> candidateLinks,long tick,Set<Long> partialConsumers,Map<Long,Long> exclusiveConsumers){return solve(candidateNodes,candidateLinks,tick,partialConsumers,exclusiveConsumers,List.of(),Set.of());}
        public DistributionSolver.Result solve(List<DistributionSolver.Node> candidateNodes,List<DistributionSolver.Link> candidateLinks,long tick,Set<Long> partialConsumers,Map<Long,Long> exclusiveConsumers,List<PublicChargingGroup> publicGroups,Set<Long> deferredGenerators){requireCurrent();if(!nodes.equals(candidateNodes))throw new SecurityException("Access plan belongs to a different node selection");return DistributionSolver.solve(candidateNodes,candidateLinks,tick,partialConsumers,exclusiveConsumers,forbiddenSources,forbiddenChargingSources,publicGroups,deferredGenerators);}
    }
}
