/*
 * Keeps a battery charge inside an item stack's custom data as a versioned compound entry, and
 * reads it back as a present/valid/stored triple. read separates three cases: no entry (not
 * present, valid, zero), a malformed or out-of-range entry (present, invalid, zero), and a good
 * entry. write and clear keep the stack-size limit in step with the charge: 1 while charged, 64
 * once cleared.
 */
package com.cynovio.powerworks.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Typed item-stack charge stored in custom data; a charged stack is limited to a stack size of one. */
public final class BatteryItemData {
    public static final String KEY = "powerworks:stationary_battery";
    public static final int VERSION = 1;
    private BatteryItemData() {}
    public record Charge(boolean present, boolean valid, long stored) {}

    public static Charge read(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag root = custom == null ? null : custom.copyTag();
        if (root == null || !root.contains(KEY)) return new Charge(false, true, 0L);
        // Tag types are checked before the getters run, so their fallback values cannot hide a
        // wrong type. A charged entry on a stack of more than one item also counts as invalid.
        if (!(root.get(KEY) instanceof CompoundTag data) || !(data.get("version") instanceof IntTag)
                || !(data.get("stored") instanceof LongTag) || data.getIntOr("version", -1) != VERSION || stack.getCount() != 1) {
            return new Charge(true, false, 0L);
        }
        long stored = data.getLongOr("stored", -1L);
        // The accepted range is 0 to 65536 inclusive. Anything outside it reads as invalid rather
        // than being clamped.
        return stored < 0L || stored > 65536L
                ? new Charge(true, false, 0L) : new Charge(true, true, stored);
    }

    public static void write(ItemStack stack, long stored) {
        // A zero charge is allowed at any stack count, but a positive charge requires a
        // single-item stack.
        if (stored < 0L || stored > 65536L || stored > 0L && stack.getCount() != 1)
            throw new IllegalArgumentException("Invalid battery item charge");
        // A zero charge is never stored. It removes the entry instead, so an empty battery reads
        // the same as an uncharged stack.
        if (stored == 0L) { clear(stack); return; }
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        // Other keys already in the custom data are kept; only this entry is replaced.
        CompoundTag root = custom == null ? new CompoundTag() : custom.copyTag();
        CompoundTag data = new CompoundTag(); data.putInt("version", VERSION); data.putLong("stored", stored);
        root.put(KEY, data); stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        stack.set(DataComponents.MAX_STACK_SIZE, 1);
    }

    public static void clear(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag root = custom == null ? new CompoundTag() : custom.copyTag();
        root.remove(KEY);
        // When removing this entry leaves nothing else, the whole custom data component is dropped
        // rather than left as an empty tag.
        if (root.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA); else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        stack.set(DataComponents.MAX_STACK_SIZE, 64);
    }
}
