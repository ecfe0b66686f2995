// Stand-in for Minecraft's EnvironmentAttributeSystem: a level's attribute values (one value per level, settable).
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

public class EnvironmentAttributeSystem implements EnvironmentAttributeReader {
    private final Map<EnvironmentAttribute<?>, Object> values = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos) {
        return (T) values.getOrDefault(attribute, attribute.defaultValue());
    }

    public <T> void set(EnvironmentAttribute<T> attribute, T value) {
        values.put(attribute, value);
    }
}
