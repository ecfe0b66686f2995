// Stand-in for Pumps and Pistons' FuelCanItem: a jerry can of gasoline or diesel.
package dev.rosenvik.pumpsandpistons;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class FuelCanItem extends Item {
    public FuelCanItem(Properties properties) {
        super(properties);
    }

    public int amountMl(ItemStack stack) {
        return FluidAmounts.get(stack);
    }

    /** Takes ml out of the can; an emptied can stays a can holding 0. */
    public void consume(ItemStack stack, int ml) {
        FluidAmounts.set(stack, amountMl(stack) - Math.max(0, ml));
    }

    public static void setAmount(ItemStack stack, int ml) {
        FluidAmounts.set(stack, ml);
    }
}
