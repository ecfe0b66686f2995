package com.cynovio.powerworks.vehicle;

/**
 * Tracks the phases of a quiet parking transaction: preparation, applying or
 * restoring the vehicle, acknowledging the published commit or rollback, and
 * closing.
 */
public final class GarageOwnerLifecycle {
    public enum Decision { UNDECIDED, COMMIT, ROLLBACK }

    private enum Phase { PREPARED, APPLIED, RESTORED, ACK_COMMIT, ACK_ROLLBACK, CLOSED }
    private Phase phase;

    public GarageOwnerLifecycle(Decision recovery) {
        // Recovering a COMMIT decision resumes as already applied, so it can be published and
        // acknowledged without applying again. Any other recovered decision starts from PREPARED.
        phase = recovery == Decision.COMMIT ? Phase.APPLIED : Phase.PREPARED;
    }

    /** May a fault take over before an internal removal/restore point? */
    public boolean before(Decision decision) {
        return decision == Decision.UNDECIDED
               && (phase == Phase.PREPARED || phase == Phase.APPLIED);
    }

    /** Before validation, or a rollback after the vehicle was already restored. */
    public boolean beforeValidation(Decision decision) {
        return before(decision)
               || decision == Decision.ROLLBACK && restoredState();
    }

    public void applied() {
        if (phase != Phase.PREPARED && phase != Phase.APPLIED)
            throw new IllegalStateException("Invalid quiet apply phase");
        phase = Phase.APPLIED;
    }

    public boolean appliedState() {
        return phase == Phase.APPLIED || phase == Phase.ACK_COMMIT;
    }

    /** May the vehicle be restored for a non-commit decision?  A rollback
     *  after restoration only needs to emit the matching acknowledgement. */
    public boolean mayRestore(Decision decision) {
        // A commit never restores. After ACK_COMMIT or CLOSED nothing restores. ACK_ROLLBACK
        // passes only for a repeated ROLLBACK, so its acknowledgement can be emitted again.
        return decision != Decision.COMMIT
               && (phase == Phase.PREPARED || phase == Phase.APPLIED
                   || phase == Phase.RESTORED
                   || phase == Phase.ACK_ROLLBACK
                      && decision == Decision.ROLLBACK);
    }

    public boolean restoredState() {
        return phase == Phase.RESTORED || phase == Phase.ACK_ROLLBACK;
    }

    public void restored() {
        // Idempotent: restoring again after RESTORED or ACK_ROLLBACK keeps the phase, so an
        // acknowledged rollback is not pushed back to RESTORED.
        if (restoredState()) return;
        if (phase != Phase.PREPARED && phase != Phase.APPLIED)
            throw new IllegalStateException("Invalid quiet restore phase");
        phase = Phase.RESTORED;
    }

    /** A commit may publish once applied, a rollback once restored. */
    public boolean mayPublish(Decision decision) {
        return decision == Decision.COMMIT
               && (phase == Phase.APPLIED || phase == Phase.ACK_COMMIT)
               || decision == Decision.ROLLBACK
                  && (phase == Phase.RESTORED
                      || phase == Phase.ACK_ROLLBACK);
    }

    public boolean acknowledged(Decision decision) {
        return decision == Decision.COMMIT && phase == Phase.ACK_COMMIT
               || decision == Decision.ROLLBACK
                  && phase == Phase.ACK_ROLLBACK;
    }

    /** Record ownership of a published commit or rollback. */
    public void acknowledge(Decision decision) {
        // mayPublish also accepts the matching ACK phase, so acknowledging the same decision twice
        // is allowed. Acknowledging the other decision throws.
        if (!mayPublish(decision))
            throw new IllegalStateException(
                "Unmatched owner acknowledgement"
            );
        phase = decision == Decision.COMMIT ? Phase.ACK_COMMIT : Phase.ACK_ROLLBACK;
    }

    /**
     * Closing is unconditional. Afterwards every query returns false, and applied, restored and
     * acknowledge throw.
     */
    public void close() { phase = Phase.CLOSED; }
}
