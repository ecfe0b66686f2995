// Stand-in for Minecraft's FeatureFlagSet: a set of feature flags (only the default set exists here).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    static final FeatureFlagSet DEFAULT = new FeatureFlagSet();

    private FeatureFlagSet() {
    }
}
