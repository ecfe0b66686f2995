// Stand-in for Pumps and Pistons' can contents: the millilitres a jerry can holds, kept as an item component.
package dev.rosenvik.pumpsandpistons;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public final class FluidAmounts {
    private static final int CAN_CAPACITY_ML = 20_000;
    static DataComponentType<Integer> amount;

    private FluidAmounts() {
    }

    public static int get(ItemStack stack) {
        Integer value = stack.get(amount);
        return value == null ? 0 : value;
    }

    public static void set(ItemStack stack, int ml) {
        stack.set(amount, Math.max(0, Math.min(CAN_CAPACITY_ML, ml)));
    }
}
