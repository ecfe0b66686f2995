// Stand-in for Automobility's AutomobileFrame: the body with its model and wheel base.
package io.github.foundationgames.automobility.automobile;

import io.github.foundationgames.automobility.util.ComponentRegistry;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record AutomobileFrame(float weight, FrameModel model) {
    public static final ResourceKey<Registry<AutomobileFrame>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("automobility", "frame"));
    public static final AutomobileFrame EMPTY = new AutomobileFrame(0.0F, new FrameModel(null, new WheelBase()));
    public static final ComponentRegistry<AutomobileFrame> BOOTSTRAP = new ComponentRegistry<>(REGISTRY, EMPTY);

    public boolean isEmpty() {
        return this == EMPTY;
    }

    public record FrameModel(Identifier modelId, WheelBase wheelBase) {
    }
}
