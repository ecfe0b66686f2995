// Stand-in for Minecraft's AbstractContainerMenu: a menu's slots and data slots, and their sync to the client.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int index);

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    protected static void checkContainerSize(Container container, int size) {
        if (container.getContainerSize() < size) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + size);
        }
    }

    protected static void checkContainerDataCount(ContainerData data, int count) {
        if (data.getCount() < count) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + count);
        }
    }

    // Slots.
    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    // The 27 main inventory slots (menu slots n..n+26), then the hotbar 58 pixels lower.
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, left + column * 18, top + 58));
        }
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public boolean isValidSlotIndex(int index) {
        return index >= 0 && index < slots.size();
    }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    // Data slots.
    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        remoteDataSlots.add(0);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    // Client side: a value received from the server.
    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    // Client side: slot contents received from the server.
    public void setItem(int slot, int stateId, ItemStack stack) {
        getSlot(slot).set(stack);
        this.stateId = stateId;
    }

    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    // Server side: sync.
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem().copy();
            remoteSlots.set(i, stack);
            items.add(stack.copy());
        }
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = dataSlots.get(i).get();
            remoteDataSlots.set(i, data[i]);
        }
        if (synchronizer != null) synchronizer.sendInitialData(this, items, carried.copy(), data);
    }

    /**
     * Sends only changed slots and data slots; Minecraft's version also resends the carried stack
     * when it changes and notifies menu listeners.
     */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (!ItemStack.matches(remoteSlots.get(i), stack)) {
                remoteSlots.set(i, stack.copy());
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, stack.copy());
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int value = dataSlots.get(i).get();
            if (remoteDataSlots.get(i) != value) {
                remoteDataSlots.set(i, value);
                if (synchronizer != null) synchronizer.sendDataChange(this, i, value);
            }
        }
    }

    /**
     * Always returns the carried stack to the inventory; Minecraft drops it instead when the
     * player is dead or has left.
     */
    public void removed(Player player) {
        if (!carried.isEmpty() && !player.level().isClientSide()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    // Slot clicks: PICKUP (take, place, merge or swap with the carried stack) and QUICK_MOVE (shift-click).
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Slot ids outside the menu are ignored, so clicking outside the window does not throw the
        // carried stack as it does in Minecraft. Only PICKUP and QUICK_MOVE are handled; Minecraft
        // also has swap, clone, throw, drag and collect clicks.
        if (!isValidSlotIndex(slotId)) return;
        Slot slot = slots.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
        } else if (type == ClickType.PICKUP) {
            ItemStack inSlot = slot.getItem();
            if (carried.isEmpty()) {
                if (inSlot.isEmpty() || !slot.mayPickup(player)) return;
                carried = slot.remove(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
                slot.onTake(player, carried);
            } else if (slot.mayPlace(carried)) {
                if (inSlot.isEmpty()) {
                    int amount = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                    slot.setByPlayer(carried.split(amount));
                } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    int amount = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(inSlot) - inSlot.getCount());
                    if (amount > 0) {
                        inSlot.grow(amount);
                        carried.shrink(amount);
                        slot.setChanged();
                    }
                } else if (carried.getCount() <= slot.getMaxStackSize(carried) && slot.mayPickup(player)) {
                    slot.setByPlayer(carried);
                    carried = inSlot;
                }
            }
        }
    }

    // Moves the stack into slots [start, end): first onto matching stacks, then into one empty slot.
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (target.isEmpty() || !ItemStack.isSameItemSameComponents(stack, target)) continue;
                int max = slot.getMaxStackSize(target);
                int total = target.getCount() + stack.getCount();
                if (total <= max) {
                    stack.setCount(0);
                    target.setCount(total);
                    slot.setChanged();
                    moved = true;
                } else if (target.getCount() < max) {
                    stack.shrink(max - target.getCount());
                    target.setCount(max);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        if (!stack.isEmpty()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    slot.setChanged();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }
}
