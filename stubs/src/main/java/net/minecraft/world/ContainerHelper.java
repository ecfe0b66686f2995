// Stand-in for Minecraft's ContainerHelper: helpers for the item lists of containers.
package net.minecraft.world;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ContainerHelper {
    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0
                ? items.get(slot).split(amount) : ItemStack.EMPTY;
    }

    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        return slot >= 0 && slot < items.size() ? items.set(slot, ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        saveAllItems(output, items, true);
    }

    // "Items": a list of {Slot, Item} children, one per non-empty slot.
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items, boolean alwaysPut) {
        boolean any = false;
        for (ItemStack stack : items) any |= !stack.isEmpty();
        if (!any && !alwaysPut) return;
        // Each slot is written as a child with an int Slot and the stack nested under Item, unlike
        // Minecraft, whose entries hold a byte Slot beside the item's own fields.
        ValueOutput.ValueOutputList list = output.childrenList("Items");
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.isEmpty()) continue;
            ValueOutput child = list.addChild();
            child.putInt("Slot", slot);
            child.store("Item", ItemStack.CODEC, stack);
        }
    }

    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        for (ValueInput child : input.childrenListOrEmpty("Items")) {
            int slot = child.getIntOr("Slot", -1);
            if (slot >= 0 && slot < items.size()) {
                items.set(slot, child.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
            }
        }
    }
}
