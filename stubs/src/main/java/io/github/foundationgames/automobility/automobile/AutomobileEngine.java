// Stand-in for Automobility's AutomobileEngine: engine torque, top speed, sound and model.
package io.github.foundationgames.automobility.automobile;

import io.github.foundationgames.automobility.util.ComponentRegistry;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;

public record AutomobileEngine(float torque, float speed, Supplier<SoundEvent> sound, EngineModel model) {
    public static final ResourceKey<Registry<AutomobileEngine>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("automobility", "engine"));
    public static final AutomobileEngine EMPTY = new AutomobileEngine(0.0F, 0.0F, null, new EngineModel(null, null));
    public static final ComponentRegistry<AutomobileEngine> BOOTSTRAP = new ComponentRegistry<>(REGISTRY, EMPTY);

    public static AutomobileEngine of(float torque, float speed, Supplier<SoundEvent> sound, EngineModel model) {
        return new AutomobileEngine(torque, speed, sound, model);
    }

    public static EngineModel model(Identifier texture, Identifier modelId) {
        return new EngineModel(texture, modelId);
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }

    public record EngineModel(Identifier texture, Identifier modelId) {
    }
}
