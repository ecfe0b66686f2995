/*
 * Holds the raw vehicle-access tag and moves it between three places: entity save data under KEY,
 * the KEY entry in an item stack's custom-data component, and a version-1 compound of network and
 * owner strings. binding() reads that compound and bound() builds it. The constructor, rawCopy,
 * write and toStack each copy the tag, so the stored instance is never handed out. A null tag
 * stands for "no access data"; it is never written and it reports itself as adoptable.
 */
package com.cynovio.powerworks.access;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Immutable wrapper around the raw tag stored in powerworks:vehicle_access. */
public final class VehicleAccessData {
    /**
     * Used both as the save-data key and as the key inside an item's custom-data compound.
     */
    public static final String KEY = "powerworks:vehicle_access";
    public static final VehicleAccessData EMPTY = new VehicleAccessData(null);

    /**
     * Null when no access data exists; otherwise a private copy that callers never receive.
     */
    private final Tag raw;

    private VehicleAccessData(Tag raw) { this.raw = raw == null ? null : raw.copy(); }
    /**
     * Maps a null tag to the shared EMPTY instance rather than building a new one.
     */
    public static VehicleAccessData fromRaw(Tag raw) { return raw == null ? EMPTY : new VehicleAccessData(raw); }

    /** Only an absent tag is adoptable; any present tag is kept as it is. */
    public boolean canAdopt() { return raw == null; }
    public Tag rawCopy() { return raw == null ? null : raw.copy(); }

    public NetworkBinding binding() {
        // The type checks run first, so the fallbacks of -1 and "" are never what decides the
        // result. For example, a "version" stored as the string "1", or a compound missing
        // "owner", gives null.
        if (!(raw instanceof CompoundTag tag) || !(tag.get("version") instanceof IntTag) || tag.getIntOr("version", -1) != 1
                || !(tag.get("network") instanceof StringTag) || !(tag.get("owner") instanceof StringTag)) return null;
        // Parse failure also gives null, so callers see the same null for a malformed tag and an
        // unparseable one.
        return NetworkBinding.parse(tag.getStringOr("network", ""), tag.getStringOr("owner", "")).orElse(null);
    }

    public static VehicleAccessData bound(NetworkBinding binding) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", 1);
        tag.putString("network", binding.network().toString());
        tag.putString("owner", binding.owner().toString());
        return new VehicleAccessData(tag);
    }

    public static VehicleAccessData read(ValueInput input) {
        // PASSTHROUGH reads the value as a Dynamic in the input's own ops, and converting it to
        // NbtOps turns it into a Tag. A missing key gives EMPTY.
        return input.read(KEY, Codec.PASSTHROUGH)
                .map(d -> new VehicleAccessData(d.convert(NbtOps.INSTANCE).getValue()))
                .orElse(EMPTY);
    }
    public void write(ValueOutput output) {
        // Nothing is stored for an empty value, so a later read() falls back to EMPTY.
        if (raw != null) output.store(KEY, Codec.PASSTHROUGH, new Dynamic<>(NbtOps.INSTANCE, raw.copy()));
    }
    public static VehicleAccessData fromStack(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A custom-data compound without KEY yields a null tag, which behaves like EMPTY even
        // though it is a separate instance.
        return data == null ? EMPTY : new VehicleAccessData(data.copyTag().get(KEY));
    }
    public void toStack(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Works on a copy of the existing compound, so other custom-data keys survive the update.
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        if (raw == null) tag.remove(KEY);
        else tag.put(KEY, raw.copy());
        // Drops the component entirely when nothing is left, so the stack does not carry an empty
        // compound.
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
