// Stand-in for Minecraft's EnvironmentAttributeSystem: a level's attribute values (each at its default here).
package net.minecraft.world.attribute;

import net.minecraft.core.BlockPos;

public class EnvironmentAttributeSystem implements EnvironmentAttributeReader {
    @Override
    public <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos) {
        return attribute.defaultValue();
    }
}
