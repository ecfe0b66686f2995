// Stand-in for Momentum's PhysicsContract: the revision of the physics it owns.
package io.github.milkucha.momentum.network;

public final class PhysicsContract {
    public static final int REVISION = 4;

    private PhysicsContract() {
    }
}
