// Stand-in for Automobility's AutomobileData: the frame, wheel and engine an automobile item carries.
package io.github.foundationgames.automobility.automobile;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record AutomobileData(ResourceKey<AutomobileFrame> frame, ResourceKey<AutomobileWheel> wheel,
        ResourceKey<AutomobileEngine> engine) {
    public static final AutomobileData DEFAULT = new AutomobileData(
            ResourceKey.create(AutomobileFrame.REGISTRY, Identifier.fromNamespaceAndPath("automobility", "standard")),
            ResourceKey.create(AutomobileWheel.REGISTRY, Identifier.fromNamespaceAndPath("automobility", "standard")),
            ResourceKey.create(AutomobileEngine.REGISTRY, Identifier.fromNamespaceAndPath("automobility", "iron")));
}
