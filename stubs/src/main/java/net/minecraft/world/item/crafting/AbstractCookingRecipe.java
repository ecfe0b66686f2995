// Stand-in for Minecraft's AbstractCookingRecipe: a furnace-like recipe of one ingredient item.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    private final Item ingredient;
    private final ItemStack result;
    private final float experience;
    private final int cookingTime;

    protected AbstractCookingRecipe(Item ingredient, ItemStack result, float experience, int cookingTime) {
        this.ingredient = ingredient;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        // Tests one exact item; Minecraft matches an Ingredient, which may accept several items or
        // a tag.
        return input.item().is(ingredient);
    }

    public ItemStack assemble(SingleRecipeInput input) {
        return result.copy();
    }

    public float experience() {
        return experience;
    }

    public int cookingTime() {
        return cookingTime;
    }
}
