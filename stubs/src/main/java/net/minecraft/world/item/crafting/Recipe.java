// Stand-in for Minecraft's Recipe: a recipe over some input.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    Codec<ResourceKey<Recipe<?>>> KEY_CODEC = ResourceKey.codec(Registries.RECIPE);

    boolean matches(T input, Level level);

    RecipeType<? extends Recipe<T>> getType();
}
