// Stand-in for Automobility's VehicleIgnition: the ignition states of a car.
package io.github.foundationgames.automobility.automobile.engine;

public final class VehicleIgnition {
    public static final int OFF = 0;
    public static final int STARTING = 1;
    public static final int RUNNING = 2;

    private VehicleIgnition() {
    }
}
