package com.cynovio.powerworks.industry;

import com.cynovio.powerworks.Powerworks;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Slot 0 is the crusher input at (56, 35), slot 1 the output at (116, 35), then the player
 * inventory. Data slot 0 is the progress and 1 the status ordinal.
 */
public final class CrusherMenu extends AbstractContainerMenu {
    private static final int INVENTORY_START = 2;
    private static final int HOTBAR_START = 29;
    private static final int SLOT_END = 38;
    private final Container container;
    private final ContainerData data;

    /** Client-side form: an empty stand-in container filled by syncing. */
    public CrusherMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(2), new SimpleContainerData(2));
    }

    public CrusherMenu(int id, Inventory inventory, Container container, ContainerData data) {
        super(Powerworks.CRUSHER_MENU, id);
        this.container = container;
        this.data = data;
        checkContainerDataCount(data, 2);
        addSlot(new Slot(container, 0, 56, 35) {
            @Override public boolean mayPlace(ItemStack stack) { return container.canPlaceItem(0, stack); }
        });
        addSlot(new Slot(container, 1, 116, 35) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        addStandardInventorySlots(inventory, 8, 84);
        addDataSlots(data);
    }

    public int getWorkProgress() {
        return Math.clamp(data.get(0), 0, CrusherBlockEntity.WORK_TICKS);
    }

    public int getStatusCode() {
        return data.get(1);
    }

    public boolean isWorking() {
        return getStatusCode() == CrusherBlockEntity.Status.RUNNING.ordinal();
    }

    /** Progress scaled to width, e.g. 50 of 100 ticks over 26 pixels gives 13. */
    public int getProgressScaled(int width) {
        return getWorkProgress() * width / CrusherBlockEntity.WORK_TICKS;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Crusher slots empty into the inventory; inventory items go to the input when it takes
        // them, otherwise between main inventory and hotbar.
        if (index < INVENTORY_START) {
            if (!moveItemStackTo(stack, INVENTORY_START, SLOT_END, true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, 1, false)
                && !moveItemStackTo(stack, index < HOTBAR_START ? HOTBAR_START : INVENTORY_START,
                        index < HOTBAR_START ? SLOT_END : HOTBAR_START, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }
}
