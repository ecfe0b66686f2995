/*
 * Lets holders assert a session permit for a car, in quiet or publication mode; both modes call
 * Session.requirePermit, differing only in the boolean flag.
 */
package com.cynovio.powerworks.compat.automobility.garage;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

public final class GarageMutationPermit {
    private final PowerworksGarageParticipant.Session session;

    GarageMutationPermit(PowerworksGarageParticipant.Session session) {
        this.session = session;
    }

    public void requireQuiet(AutomobileEntity car) {
        session.requirePermit(car, false);
    }

    public void requirePublication(AutomobileEntity car) {
        session.requirePermit(car, true);
    }
}
