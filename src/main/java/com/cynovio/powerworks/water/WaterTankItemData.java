/*
 * Reads, writes and clears a versioned water payload kept under one key in an item stack's custom
 * data. read reports whether the payload is present and valid, along with its volume. write stores
 * a payload and limits the stack to one item. clear removes the payload and restores a stack limit
 * of 64. Other keys in the custom data are kept by copying the tag before each change.
 */
package com.cynovio.powerworks.water;

import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class WaterTankItemData {
    public static final String KEY = "powerworks:water_tank";

    private WaterTankItemData() {}

    /**
     * A stack with no payload counts as present = false and valid = true, holding 0.
     */
    public record Water(boolean present, boolean valid, int volumeMl) {}

    public static Water read(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag root = data == null ? null : data.copyTag();
        if (root == null || !root.contains(KEY)) return new Water(false, true, 0);
        // The shape is strict: exactly the keys version and volume_ml, both IntTags, version equal
        // to 1, and a stack count of 1; anything else reads as present but invalid.
        if (!(root.get(KEY) instanceof CompoundTag tag)
                || !tag.keySet().equals(Set.of("version", "volume_ml"))
                || !(tag.get("version") instanceof IntTag)
                || tag.getIntOr("version", -1) != 1
                || !(tag.get("volume_ml") instanceof IntTag)
                || stack.getCount() != 1) {
            return new Water(true, false, 0);
        }
        int volume = tag.getIntOr("volume_ml", -1);
        // The volume must also be a whole bucket in range, e.g. 1500 reads as invalid.
        return WaterTankBlockEntity.validVolume(volume) ? new Water(true, true, volume) : new Water(true, false, 0);
    }

    public static void write(ItemStack stack, int milliliters) {
        // && binds tighter than ||, so a stack of several items is rejected only when the volume
        // is nonzero.
        if (!WaterTankBlockEntity.validVolume(milliliters) || milliliters > 0 && stack.getCount() != 1) {
            throw new IllegalArgumentException("Invalid tank water payload");
        }
        // An empty tank is stored as no payload at all.
        if (milliliters == 0) {
            clear(stack);
            return;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag root = data == null ? new CompoundTag() : data.copyTag();
        CompoundTag payload = new CompoundTag();
        payload.putInt("version", 1);
        payload.putInt("volume_ml", milliliters);
        root.put(KEY, payload);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        // A filled tank cannot stack, which matches read's requirement of a count of 1.
        stack.set(DataComponents.MAX_STACK_SIZE, 1);
    }

    public static void clear(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag root = data == null ? new CompoundTag() : data.copyTag();
        root.remove(KEY);
        // The custom data component is removed entirely when no other keys remain.
        if (root.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        stack.set(DataComponents.MAX_STACK_SIZE, 64);
    }
}
