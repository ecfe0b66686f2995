/*
 * Moves a traction-battery NBT tag, stored under one fixed key, between saved data
 * (ValueInput/ValueOutput through a passthrough codec) and an item stack's custom-data component.
 * Each getter and setter copies the tag, so callers and storage never hold the same mutable
 * instance. toStack merges the key into any existing custom data and removes the component once it
 * would be empty.
 */
package com.cynovio.powerworks.vehicle;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * Thin Minecraft adapters that move detached copies of the raw battery NBT
 * through ValueInput/ValueOutput and item custom data.
 */
public final class RawBatteryData {

    public static final String KEY = "powerworks:traction_battery";

    private RawBatteryData() {
    }

    @Nullable
    public static Tag copy(@Nullable Tag raw) {
        return raw == null ? null : raw.copy();
    }

    @Nullable
    public static CompoundTag compound(@Nullable Tag raw) {
        return raw instanceof CompoundTag tag ? tag.copy() : null;
    }

    @Nullable
    public static Tag read(ValueInput input) {
        // PASSTHROUGH yields the stored value as a Dynamic in the input's own format; convert
        // re-expresses it as NBT before the copy.
        return input.read(KEY, Codec.PASSTHROUGH)
                .map(value -> value.convert(NbtOps.INSTANCE).getValue().copy())
                .orElse(null);
    }

    public static void write(ValueOutput output, @Nullable Tag raw) {
        // A null tag writes nothing, so a later read finds no key and returns null.
        if (raw != null) {
            output.store(KEY, Codec.PASSTHROUGH, new Dynamic<>(NbtOps.INSTANCE, raw.copy()));
        }
    }

    @Nullable
    public static Tag fromStack(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // An absent key gives null from get, which copy passes through unchanged.
        return data == null ? null : copy(data.copyTag().get(KEY));
    }

    public static void toStack(ItemStack stack, @Nullable Tag raw) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();

        if (raw == null) {
            tag.remove(KEY);
        } else {
            tag.put(KEY, raw.copy());
            // Any stack that receives battery data is capped at a stack size of one.
            stack.set(DataComponents.MAX_STACK_SIZE, 1);
        }

        // Clearing the only key leaves an empty compound, so the component is removed rather than
        // stored empty.
        if (tag.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }
}
