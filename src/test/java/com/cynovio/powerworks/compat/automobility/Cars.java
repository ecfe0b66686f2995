/*
 * Test helpers for electric Automobility cars. Battery tags are encoded with a fixed capacity of
 * 240,000, place has a player put down a prefab item carrying one and returns the car that
 * appears, and click simulates a right click with optional sneak. drive alternates single server
 * ticks with the driver's move packet. Battery readers go through the VehicleBatteryAccess mixin
 * for entities and through the bridge's raw tag for item stacks, and drops lists item entities in
 * a fixed box around the origin.
 */
package com.cynovio.powerworks.compat.automobility;

import com.cynovio.powerworks.testing.Scene;
import com.cynovio.powerworks.vehicle.TractionBatteryState;
import io.github.foundationgames.automobility.Automobility;
import io.github.foundationgames.automobility.entity.AutomobileEntity;
import io.github.foundationgames.automobility.item.AutomobilityItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import java.util.List;
import java.util.UUID;

/** Electric cars in a scene: placed from prefab items, ridden, driven by their driver's client. */
public final class Cars {
    public static final long CAPACITY = 240_000L;

    private Cars() {
    }

    /**
     * Each call draws a random UUID, so two batteries with the same charge still carry different
     * ids.
     */
    public static CompoundTag battery(long stored) {
        return AutomobilityBridge.encodeBattery(new TractionBatteryState(UUID.randomUUID(), CAPACITY, stored));
    }

    /** {@code who} places an electric car (its prefab item) facing south with its front at {@code pos}. */
    public static AutomobileEntity place(Scene scene, ServerPlayer who, long stored, BlockPos pos) {
        ItemStack prefab = AutomobilityItems.AUTOMOBILE.require().createStack(
                Automobility.prefab(AutomobilityBridge.ELECTRIC_ENGINE.identifier()));
        AutomobilityBridge.rawBatteryToStack(prefab, battery(stored));
        scene.place(who, prefab, pos, Direction.SOUTH);
        // Empties the main hand afterwards, so later clicks by this player are made with an empty
        // hand.
        who.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Takes the first car within half a block of pos. getFirst throws NoSuchElementException
        // if no car appeared.
        return scene.level.getEntitiesOfClass(AutomobileEntity.class, new AABB(pos).inflate(0.5)).getFirst();
    }

    /** A right click on the car with what {@code who} holds in the main hand. */
    public static InteractionResult click(ServerPlayer who, Entity car, boolean sneaking) {
        // Sneak is set only for this one interaction and reset in finally, so an exception does
        // not leave the player crouching.
        who.setShiftKeyDown(sneaking);
        try {
            return who.gameMode.interactEntity(car, InteractionHand.MAIN_HAND);
        } finally {
            who.setShiftKeyDown(false);
        }
    }

    /** One server tick, then the driver's client reports where it moved the car. */
    public static void drive(Scene scene, AutomobileEntity car, int ticks) {
        for (int i = 0; i < ticks; i++) {
            scene.tick(1);
            if (car.getControllingPassenger() instanceof ServerPlayer driver) {
                // Reports the car's nextPosition as the client's move; tests that need motion
                // validated, such as regeneration, drive through here. An unridden car just ticks,
                // with no packet sent.
                driver.connection.handleMoveVehicle(new ServerboundMoveVehiclePacket(car.nextPosition(), car.getYRot(), 0.0F, true));
            }
        }
    }

    public static TractionBatteryState battery(Entity car) {
        return ((VehicleBatteryAccess) car).powerworks$getBattery();
    }

    public static long stored(Entity car) {
        return battery(car).stored();
    }

    public static TractionBatteryState battery(ItemStack stack) {
        // Takes the raw battery tag off the stack and decodes it through the bridge.
        return AutomobilityBridge.decodeRawBattery(AutomobilityBridge.rawBatteryFromStack(stack));
    }

    public static List<ItemStack> drops(Scene scene) {
        // The box spans x and z from -16 to 16 and y from 60 to 80, covering the placements these
        // tests make; items outside it are missed.
        return scene.level.getEntitiesOfClass(ItemEntity.class, new AABB(-16, 60, -16, 16, 80, 16)).stream()
                .map(ItemEntity::getItem).toList();
    }
}
