// Stand-in for Automobility's AutomobileWheel: wheel size and model.
package io.github.foundationgames.automobility.automobile;

import io.github.foundationgames.automobility.util.ComponentRegistry;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record AutomobileWheel(float grip, WheelModel model) {
    public static final ResourceKey<Registry<AutomobileWheel>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("automobility", "wheel"));
    public static final AutomobileWheel EMPTY = new AutomobileWheel(0.0F, new WheelModel(0.0F, null));
    public static final ComponentRegistry<AutomobileWheel> BOOTSTRAP = new ComponentRegistry<>(REGISTRY, EMPTY);

    public boolean isEmpty() {
        return this == EMPTY;
    }

    public record WheelModel(float radius, Identifier modelId) {
    }
}
