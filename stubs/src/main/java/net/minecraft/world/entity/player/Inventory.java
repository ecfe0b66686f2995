// Stand-in for Minecraft's Inventory: a player's 36 slots (hotbar 0-8), a selected hotbar slot and the offhand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    // Slots 36-39 (armour) are kept but unused; 40 is the offhand.
    private final NonNullList<ItemStack> equipment = NonNullList.withSize(5, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (!isHotbarSlot(slot)) throw new IllegalArgumentException("Invalid selected slot " + slot);
        this.selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    public ItemStack setSelectedItem(ItemStack stack) {
        return items.set(selected, stack);
    }

    public NonNullList<ItemStack> getNonEquipmentItems() {
        return items;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) return i;
        }
        return -1;
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i;
        }
        return -1;
    }

    public boolean contains(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack own = getItem(i);
            if (!own.isEmpty() && ItemStack.isSameItemSameComponents(own, stack)) return true;
        }
        return false;
    }

    // Merges into matching stacks (selected and offhand first), then fills free slots; the
    // stack's count drops by what was taken. True when all of it was taken.
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (player.hasInfiniteMaterials() && findSlotMatchingItem(stack) >= 0) {
            stack.setCount(0);
            return true;
        }
        mergeInto(selected, stack);
        mergeInto(SLOT_OFFHAND, stack);
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) mergeInto(i, stack);
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) break;
            int count = Math.min(stack.getCount(), getMaxStackSize(stack));
            setItem(free, stack.split(count));
        }
        // Minecraft's add instead reports true as soon as any part of the stack was taken.
        return stack.isEmpty();
    }

    private void mergeInto(int slot, ItemStack stack) {
        ItemStack own = getItem(slot);
        if (own.isEmpty() || stack.isEmpty() || !ItemStack.isSameItemSameComponents(own, stack)) return;
        int moved = Math.min(stack.getCount(), getMaxStackSize(own) - own.getCount());
        if (moved <= 0) return;
        own.grow(moved);
        stack.shrink(moved);
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack.copy(), false);
        stack.setCount(0);
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + equipment.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty) && equipment.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) return items.get(slot);
        if (slot >= INVENTORY_SIZE && slot < getContainerSize()) return equipment.get(slot - INVENTORY_SIZE);
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return slot < INVENTORY_SIZE ? ContainerHelper.removeItem(items, slot, amount)
                : ContainerHelper.removeItem(equipment, slot - INVENTORY_SIZE, amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return slot < INVENTORY_SIZE ? ContainerHelper.takeItem(items, slot)
                : ContainerHelper.takeItem(equipment, slot - INVENTORY_SIZE);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, stack);
        else if (slot >= INVENTORY_SIZE && slot < getContainerSize()) equipment.set(slot - INVENTORY_SIZE, stack);
    }

    /**
     * Does nothing here, unlike Minecraft's inventory, which counts each change.
     */
    @Override
    public void setChanged() {
    }

    /**
     * Always true here; Minecraft's inventory stops being valid once its player is removed.
     */
    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        items.clear();
        equipment.clear();
    }
}
