/*
 * Container menu with no item slots that shows a tank's volume through one synced data slot. The
 * server constructor receives the tank and its live ContainerData. The client constructor has a
 * null tank and a SimpleContainerData that syncing fills in.
 */
package com.cynovio.powerworks.water;

import com.cynovio.powerworks.Powerworks;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Read-only view of a tank's water level. */
public final class WaterTankMenu extends AbstractContainerMenu {
    private final WaterTankBlockEntity tank;
    private final ContainerData data;

    public WaterTankMenu(int syncId, Inventory inventory) { this(syncId, inventory, null, new SimpleContainerData(1)); }
    public WaterTankMenu(int syncId, Inventory inventory, WaterTankBlockEntity tank, ContainerData data) {
        super(Powerworks.WATER_TANK_MENU, syncId);
        this.tank = tank;
        this.data = data;
        checkContainerDataCount(data, 1);
        addDataSlots(data);
    }

    /**
     * Data slots travel as shorts, so the value is masked to an unsigned 16-bit number; 64000 fits
     * below 65536, and the result is then clamped to capacity.
     */
    public int waterMl() { return Math.clamp(data.get(0) & 0xffff, 0, WaterTankBlockEntity.CAPACITY_ML); }

    @Override
    public boolean stillValid(Player player) {
        // The client copy has no tank and is always valid; on the server the tank must be live in
        // the player's level and within 8 blocks, since 64 is 8 squared.
        return tank == null || tank.getLevel() == player.level() && tank.current()
                && player.distanceToSqr(Vec3.atCenterOf(tank.getBlockPos())) <= 64.0D;
    }

    /**
     * With no slots, shift-clicking never moves anything.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
}
