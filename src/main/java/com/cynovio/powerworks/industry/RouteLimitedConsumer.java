package com.cynovio.powerworks.industry;

/**
 * Capability for consumers whose energy acceptance is limited by the routes of their current work.
 */
public interface RouteLimitedConsumer {
    /** @return energy the consumer's currently prepared work can accept through its routes */
    long preparedRouteDemand();

    /**
     * Limits the given demand to what the current work and route capacity can accept.
     */
    long limitDemandToRoute(long demand);
}
