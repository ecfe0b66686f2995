package com.cynovio.powerworks.industry;

import com.cynovio.powerworks.Powerworks;

import net.minecraft.server.level.ServerPlayer;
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
 * Slot 0 is the furnace input at (56, 35), slot 1 the output at (116, 35), then the player
 * inventory. Data slots: 0/1 progress and 2/3 duration as low and high 16-bit halves, 4 status,
 * 5 enabled, 6 demand, 7 consumed.
 */
public final class ElectricFurnaceMenu extends AbstractContainerMenu {
    private static final int INVENTORY_START = 2;
    private static final int HOTBAR_START = 29;
    private static final int SLOT_END = 38;
    private final Container container;
    private final ContainerData data;

    /** Client-side form: an empty stand-in container filled by syncing. */
    public ElectricFurnaceMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(2), new SimpleContainerData(ElectricFurnaceBlockEntity.DATA_COUNT));
    }

    public ElectricFurnaceMenu(int id, Inventory inventory, Container container, ContainerData data) {
        super(Powerworks.ELECTRIC_FURNACE_MENU, id);
        this.container = container;
        this.data = data;
        checkContainerDataCount(data, ElectricFurnaceBlockEntity.DATA_COUNT);
        addSlot(new Slot(container, 0, 56, 35) {
            @Override public boolean mayPlace(ItemStack stack) { return container.canPlaceItem(0, stack); }
        });
        addSlot(new Slot(container, 1, 116, 35) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }

            @Override public void onTake(Player player, ItemStack stack) {
                // Taking smelted items hands out the experience the furnace collected.
                if (container instanceof ElectricFurnaceBlockEntity furnace && player instanceof ServerPlayer server
                        && furnace.stillValid(server)) furnace.awardUsedRecipesAndPopExperience(server);
                super.onTake(player, stack);
            }
        });
        addStandardInventorySlots(inventory, 8, 84);
        addDataSlots(data);
    }

    /** Rebuilt from two synced 16-bit halves, low half first. */
    public int getWorkProgress() {
        return Math.max(0, (data.get(0) & 0xffff) | (data.get(1) & 0xffff) << 16);
    }

    public int getWorkDuration() {
        return Math.max(0, (data.get(2) & 0xffff) | (data.get(3) & 0xffff) << 16);
    }

    public int getStatusCode() {
        return data.get(4);
    }

    public boolean enabled() {
        return data.get(5) != 0;
    }

    public int lastDemand() {
        return data.get(6);
    }

    public int lastConsumed() {
        return data.get(7);
    }

    public boolean isWorking() {
        return getStatusCode() == ElectricFurnaceBlockEntity.Status.RUNNING.ordinal();
    }

    /** Progress scaled to width; a zero duration shows nothing. */
    public int getProgressScaled(int width) {
        int duration = getWorkDuration();
        return duration <= 0 ? 0 : (int) ((long) Math.min(getWorkProgress(), duration) * width / duration);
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
        // Furnace slots empty into the inventory; inventory items go to the input when it takes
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
