/*
 * Shows a pump's state to one player through 20 synced integer data values, with only the player's
 * inventory as item slots. The client constructor has no pump and a blank SimpleContainerData that
 * syncing fills in; the full constructor takes the pump and its data. The accessors clamp each raw
 * value, so out-of-range or not yet synced numbers cannot index past an enum or give odd sizes.
 * Value 0 is water, 1 the status ordinal, 2 hose and tank bits, 3 the area flag, 4 the area state,
 * 5 to 7 counters, and 8 to 19 six area coordinates.
 */
package com.cynovio.powerworks.water;

import com.cynovio.powerworks.Powerworks;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class WaterPumpMenu extends AbstractContainerMenu {
	private final WaterPumpBlockEntity pump;
	private final ContainerData data;

	public WaterPumpMenu(int id, Inventory inventory) {
		// Client-side form: no pump, and values start at 0 until synced.
		this(id, inventory, null, new SimpleContainerData(20));
	}

	public WaterPumpMenu(int id, Inventory inventory, WaterPumpBlockEntity pump, ContainerData data) {
		super(Powerworks.WATER_PUMP_MENU, id);
		this.pump = pump;
		this.data = data;
		// Rejects a ContainerData with fewer than 20 values.
		checkContainerDataCount(data, 20);
		// Adds the 27 main inventory slots (menu indices 0–26) and then the 9 hotbar slots
		// (27–35).
		addStandardInventorySlots(inventory, 32, 158);
		// Vanilla syncs each data value as a 16-bit short, which is why coordinates are split over
		// two values.
		addDataSlots(data);
	}

	public int waterMl() {
		return Math.clamp(data.get(0), 0, 16000);
	}

	public boolean hasInletHose() {
		// Bit 1 is the inlet hose, 2 the outlet hose, 4 the inlet tank and 8 the outlet tank; a
		// tank bit counts only with its hose bit.
		return (data.get(2) & 1) != 0;
	}

	public boolean hasOutletHose() {
		return (data.get(2) & 2) != 0;
	}

	public boolean hasInletTank() {
		return hasInletHose() && (data.get(2) & 4) != 0;
	}

	public boolean hasOutletTank() {
		return hasOutletHose() && (data.get(2) & 8) != 0;
	}

	public boolean hasArea() {
		return data.get(3) == 1;
	}

	public BoundedDrainageJob.State areaState() {
		BoundedDrainageJob.State[] states = BoundedDrainageJob.State.values();
		return states[Math.clamp(data.get(4), 0, states.length - 1)];
	}

	public int areaVisited() {
		return Math.clamp(data.get(5), 0, BoundedDrainageJob.MAX_VOLUME);
	}

	public int areaVolume() {
		return Math.clamp(data.get(6), 0, BoundedDrainageJob.MAX_VOLUME);
	}

	public int areaRemoved() {
		return Math.clamp(data.get(7), 0, 8192);
	}

	public int areaWidth() {
		return areaDimension(0);
	}

	public int areaHeight() {
		return areaDimension(1);
	}

	public int areaDepth() {
		return areaDimension(2);
	}

	private int areaDimension(int axis) {
		// Coordinates 0–2 are the minimum x, y and z and 3–5 the maximum. The size is max − min +
		// 1, worked out as a long so extreme values cannot overflow, then clamped to 0–16; for
		// example min 10 and max 13 give 4.
		return hasArea() ? Math.clamp(
				(long) areaCoordinate(axis + 3) - areaCoordinate(axis) + 1L,
				0, 16) : 0;
	}

	public int areaCoordinate(int index) {
		if (index < 0 || index >= 6) {
			throw new IllegalArgumentException("Area coordinate index");
		}
		// Each coordinate is split over two 16-bit data slots, low half first
		return (data.get(8 + index * 2) & 0xFFFF)
				| ((data.get(9 + index * 2) & 0xFFFF) << 16);
	}

	public WaterPumpBlockEntity.Status status() {
		WaterPumpBlockEntity.Status[] values = WaterPumpBlockEntity.Status.values();
		return values[Math.clamp(data.get(1), 0, values.length - 1)];
	}

	@Override
	public boolean stillValid(Player player) {
		// The client copy, with no pump, always stays open; on the server the pump must be the
		// live block entity at its position in the player's level, within 8 blocks.
		return pump == null || !pump.isRemoved()
				&& pump.getLevel() == player.level()
				&& player.level().getBlockEntity(pump.getBlockPos()) == pump
				&& player.distanceToSqr(Vec3.atCenterOf(pump.getBlockPos())) <= 64.0D;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (index < 0 || index >= slots.size()) {
			return ItemStack.EMPTY;
		}
		Slot slot = slots.get(index);
		if (!slot.hasItem()) {
			return ItemStack.EMPTY;
		}
		ItemStack stack = slot.getItem();
		ItemStack original = stack.copy();
		// Shift-click moves main inventory items to the hotbar and hotbar items to the main
		// inventory.
		if (!moveItemStackTo(stack, index < 27 ? 27 : 0, index < 27 ? 36 : 27, false)) {
			return ItemStack.EMPTY;
		}
		if (stack.isEmpty()) {
			slot.setByPlayer(ItemStack.EMPTY);
		} else {
			slot.setChanged();
		}
		slot.onTake(player, stack);
		return original;
	}
}
