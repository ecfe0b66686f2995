// Stand-in for Minecraft's RecipeInput: the input a recipe matches against.
package net.minecraft.world.item.crafting;

public interface RecipeInput {
}
