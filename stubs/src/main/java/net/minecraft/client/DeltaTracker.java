// Stand-in for Minecraft's DeltaTracker: frame timing handed to HUD elements (which read none of it here).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
    };
}
