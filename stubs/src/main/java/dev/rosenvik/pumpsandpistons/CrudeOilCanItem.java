// Stand-in for Pumps and Pistons' CrudeOilCanItem: a jerry can of crude oil.
package dev.rosenvik.pumpsandpistons;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CrudeOilCanItem extends Item {
    public CrudeOilCanItem(Properties properties) {
        super(properties);
    }

    public int amountMl(ItemStack stack) {
        return FluidAmounts.get(stack);
    }

    public void consume(ItemStack stack, int ml) {
        FluidAmounts.set(stack, amountMl(stack) - Math.max(0, ml));
    }

    public static void setAmount(ItemStack stack, int ml) {
        FluidAmounts.set(stack, ml);
    }
}
