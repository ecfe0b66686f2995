// Stand-in for Minecraft's RecipeManager: the server's recipes, a few vanilla smelting recipes as the host's data.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public RecipeManager() {
        // Only these three smelting recipes exist; Minecraft loads every recipe from data packs,
        // so other inputs find nothing here.
        smelting("iron_ingot_from_smelting_raw_iron", Items.RAW_IRON, Items.IRON_INGOT, 0.7F);
        smelting("glass", Items.SAND, Items.GLASS, 0.1F);
        smelting("stone", Items.COBBLESTONE, Items.STONE, 0.1F);
    }

    private void smelting(String name, Item input, Item output, float experience) {
        recipes.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.withDefaultNamespace(name)),
                new SmeltingRecipe(input, new ItemStack(output), experience, 200)));
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(
            RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> holder : recipes) {
            if (holder.value().getType() == type && ((T) holder.value()).matches(input, level)) {
                return Optional.of((RecipeHolder<T>) holder);
            }
        }
        return Optional.empty();
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return recipes.stream().filter(holder -> holder.id().equals(key)).findFirst();
    }
}
