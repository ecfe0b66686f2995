package com.cynovio.powerworks.industry;

/** Receives energy for local work it has prepared. */
public interface PaidWorkConsumer {
    /**
     * Builds this tick's energy request.
     *
     * @return zero when there is no work right now
     */
    long prepareDemand();

    /**
     * @return whether the prepared work depends on an external machine that
     * must be reserved before payment
     */
    boolean hasPreparedExternalWork();

    /**
     * Reserves external work before funded energy is collected.
     *
     * @return false when the work is unavailable
     */
    boolean tryReserveWork(long demand);

    /**
     * Returns the demand once the reservation is held.
     *
     * <p>The default keeps the originally selected demand.
     */
    default long reservedWorkDemand(long originallySelectedDemand) {
        // Consumers whose reservation cannot change the price keep the full demand.
        return originallySelectedDemand;
    }

    /** Whether the reserved work differs from what was prepared. */
    default boolean reservedWorkSelectionChanged() {
        // Only consumers that can be granted less than they prepared report a change.
        return false;
    }

    /** Observes whether this consumer would accept the exact selected payment. */
    default boolean validatePaidWorkPure(long consumed) {
        // Consumers that do not override this are never reported as accepting a payment.
        return false;
    }

    /**
     * Checks that the exact energy transaction may proceed.
     *
     * @throws IllegalStateException when it may not
     */
    void validateEnergyReceived(long consumed);

    /**
     * Commits a consumer-local plan after validation of the exact final quota.
     */
    void commitPaidWork(long consumed);

    /**
     * Reports the funded energy transaction after its work was committed.
     *
     * @throws IllegalStateException when the amount was not committed
     */
    void onEnergyReceived(long consumed);

    /**
     * Publishes committed work once the energy transaction is final.
     */
    default void publishPaidWork() { }

    /** Releases any held work reservation. */
    void closeWorkReservation();

    /** Clears prepared work when the network stops. */
    void networkStopped();
}
