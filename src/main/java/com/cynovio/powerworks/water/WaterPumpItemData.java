/*
 * Stores a pump's water on its item as a versioned compound under KEY inside the custom data
 * component. write and clear pair the data with a max stack size: 1 while water is stored and 64
 * once it is cleared, so a filled pump cannot be merged with others. read reports a stack holding
 * more than one item with this data as invalid. Valid volumes are whole buckets from 0 to 16000
 * mL.
 */
package com.cynovio.powerworks.water;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class WaterPumpItemData {
	public static final String KEY = "powerworks:water_pump";

	private WaterPumpItemData() {
	}

	/**
	 * present says the key exists; valid is true for absent or well-formed data; volumeMl is 0
	 * unless both hold.
	 */
	public record Water(boolean present, boolean valid, int volumeMl) {
	}

	public static Water read(ItemStack stack) {
		CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
		CompoundTag tag = custom == null ? null : custom.copyTag();
		// No data at all counts as valid and empty.
		if (tag == null || !tag.contains(KEY)) {
			return new Water(false, true, 0);
		}
		// Wrong tag types, a version other than 1, or a stack count other than 1 make the data
		// invalid.
		if (!(tag.get(KEY) instanceof CompoundTag water)
				|| !(water.get("version") instanceof IntTag)
				|| water.getIntOr("version", -1) != 1
				|| !(water.get("volume_ml") instanceof IntTag)
				|| stack.getCount() != 1) {
			return new Water(true, false, 0);
		}
		int volume = water.getIntOr("volume_ml", -1);
		// Must be whole buckets within capacity; for example 2500 fails the modulo test and 17000
		// is above 16000.
		if (volume < 0 || volume > 16000
				|| volume % 1000 != 0) {
			return new Water(true, false, 0);
		}
		return new Water(true, true, volume);
	}

	public static void write(ItemStack stack, int volumeMl) {
		// Throws rather than storing a bad value; a volume of 0 is accepted for a stack of any
		// size.
		if (volumeMl < 0 || volumeMl > 16000
				|| volumeMl % 1000 != 0
				|| volumeMl > 0 && stack.getCount() != 1) {
			throw new IllegalArgumentException("Invalid pump water payload");
		}
		// Zero is stored as no data, so read then reports present as false.
		if (volumeMl == 0) {
			clear(stack);
			return;
		}
		CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
		// Other keys in the custom data are kept.
		CompoundTag tag = custom == null ? new CompoundTag() : custom.copyTag();
		CompoundTag water = new CompoundTag();
		water.putInt("version", 1);
		water.putInt("volume_ml", volumeMl);
		tag.put(KEY, water);
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		stack.set(DataComponents.MAX_STACK_SIZE, 1);
	}

	public static void clear(ItemStack stack) {
		CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
		CompoundTag tag = custom == null ? new CompoundTag() : custom.copyTag();
		tag.remove(KEY);
		// An emptied tag removes the component instead of leaving an empty one.
		if (tag.isEmpty()) {
			stack.remove(DataComponents.CUSTOM_DATA);
		} else {
			stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		}
		stack.set(DataComponents.MAX_STACK_SIZE, 64);
	}
}
