/*
 * Checks that an electric car's traction battery and owner binding follow the car through
 * Automobility's assembler, through storing, tuning and deploying in the garage, and through
 * engine swaps. It also checks that the garage refuses a plugged-in car or a stranger's request.
 * Batteries are compared by equality of their TractionBatteryState values read through Cars.
 * Helpers build engine stacks with or without a battery, feed stacks to the assembler from above,
 * read a car's owner through the VehicleNetworkAccess mixin and find a battery-bearing engine in a
 * player's inventory. Each test builds its own Scene.
 */
package com.cynovio.powerworks.compat.automobility;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.testing.Scene;
import com.cynovio.powerworks.vehicle.TractionBatteryState;
import io.github.foundationgames.automobility.Automobility;
import io.github.foundationgames.automobility.automobile.AutomobileData;
import io.github.foundationgames.automobility.automobile.AutomobileEngine;
import io.github.foundationgames.automobility.automobile.AutomobileFrame;
import io.github.foundationgames.automobility.automobile.AutomobileWheel;
import io.github.foundationgames.automobility.automobile.garage.Garage;
import io.github.foundationgames.automobility.automobile.garage.GarageTransferParticipant.Verdict;
import io.github.foundationgames.automobility.block.entity.AutomobileAssemblerBlockEntity;
import io.github.foundationgames.automobility.entity.AutomobileEntity;
import io.github.foundationgames.automobility.item.AutomobilityItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AssemblerGarageTest {
    /**
     * The assembler sits one block above the scene floor, and the finished car is looked for in
     * the block space directly above it.
     */
    private static final BlockPos ASSEMBLER = new BlockPos(0, Scene.FLOOR + 1, 0);

    /**
     * Writes a fresh battery with the given charge into a new electric engine stack. Each call
     * goes through Cars.battery, which draws a random UUID, so two engines made here carry
     * batteries with different ids.
     */
    private static ItemStack electricEngine(long stored) {
        ItemStack engine = AutomobilityItems.AUTOMOBILE_ENGINE.require().createStack(AutomobilityBridge.ELECTRIC_ENGINE);
        AutomobilityBridge.rawBatteryToStack(engine, Cars.battery(stored));
        return engine;
    }

    /**
     * An iron engine taken from Automobility's engine registry, with no battery written into it.
     * It serves as the non-electric swap partner.
     */
    private static ItemStack ironEngine() {
        return AutomobilityItems.AUTOMOBILE_ENGINE.require().createStack(
                ResourceKey.create(AutomobileEngine.REGISTRY, Automobility.id("iron")));
    }

    /**
     * Uses the stack on the assembler's top face without sneaking. The assembler may take the
     * stack, so the caller's stack can shrink to empty, as the engine insert shows.
     */
    private static void insert(Scene scene, ServerPlayer who, ItemStack stack) {
        scene.use(who, ASSEMBLER, Direction.UP, stack, false);
    }

    /**
     * Reads the owner through the VehicleNetworkAccess mixin. The cast throws ClassCastException
     * for an entity that does not implement it.
     */
    private static UUID owner(Entity car) {
        return ((VehicleNetworkAccess) car).powerworks$getVehicleAccess().binding().owner();
    }

    /** The inventory slot of the first engine item that carries a battery. */
    private static int engineWithBattery(ServerPlayer who) {
        List<ItemStack> items = who.getInventory().getNonEquipmentItems();
        for (int slot = 0; slot < items.size(); slot++) {
            // The first slot whose raw battery data is non-null wins. A return of -1 means no
            // non-equipment slot holds a battery-bearing engine, which the swap test expects once
            // the battery is back in the car.
            if (AutomobilityBridge.rawBatteryFromStack(items.get(slot)) != null) return slot;
        }
        return -1;
    }

    @Test
    void theAssemblerBuildsAnOwnedCarWithTheEngineBatteryOrDropsTheEngineWithIt() {
        try (Scene scene = new Scene()) {
            scene.place(AutomobilityItems.AUTOMOBILE_ASSEMBLER.require(), ASSEMBLER);
            AutomobileAssemblerBlockEntity assembler = scene.entity(ASSEMBLER);
            insert(scene, scene.player, AutomobilityItems.AUTOMOBILE_FRAME.require().createStack(AutomobileData.DEFAULT.frame()));
            ItemStack engine = electricEngine(5000);
            // The battery is read before inserting because the engine stack is emptied by the
            // insert.
            TractionBatteryState battery = Cars.battery(engine);
            insert(scene, scene.player, engine);
            assertTrue(engine.isEmpty());

            // The electric engine binds the assembler to its installer.
            ServerPlayer bob = scene.player("Bob");
            ItemStack wheel = AutomobilityItems.AUTOMOBILE_WHEEL.require().createStack(AutomobileData.DEFAULT.wheel());
            // Bob is not the installer, so his wheel stays at count 1 and he gets exactly one
            // access-denied message.
            insert(scene, bob, wheel);
            assertEquals(1, wheel.getCount());
            assertEquals(List.of("message.powerworks.vehicle_access_denied"), Scene.keys(bob));

            // The frame, engine and these four wheels complete the car, which the assembler then
            // spawns above itself.
            for (int i = 0; i < 4; i++) {
                insert(scene, scene.player, AutomobilityItems.AUTOMOBILE_WHEEL.require().createStack(AutomobileData.DEFAULT.wheel()));
            }
            AutomobileEntity car = scene.level.getEntitiesOfClass(AutomobileEntity.class, new AABB(ASSEMBLER.above())).getFirst();
            assertEquals(battery, Cars.battery(car));
            assertEquals(scene.player.getUUID(), owner(car));
            // Once the car is built, the assembler must keep no battery data, or the battery would
            // exist twice.
            assertNull(((VehicleBatteryAccess) assembler).powerworks$getRawBatteryData());

            // Taking the parts out again drops the engine once, carrying its battery.
            insert(scene, scene.player, AutomobilityItems.AUTOMOBILE_FRAME.require().createStack(AutomobileData.DEFAULT.frame()));
            ItemStack second = electricEngine(7000);
            TractionBatteryState secondBattery = Cars.battery(second);
            insert(scene, scene.player, second);
            // Using the assembler with an empty stack while only a frame and engine are inside
            // takes the parts back out as item drops.
            insert(scene, scene.player, ItemStack.EMPTY);
            List<ItemStack> engines = Cars.drops(scene).stream()
                    .filter(stack -> stack.getItem() == AutomobilityItems.AUTOMOBILE_ENGINE.require()).toList();
            // Filtering the drops to engine items and expecting exactly one catches a duplicated
            // engine. The empty frame and the cleared battery data show nothing stayed behind in
            // the assembler.
            assertEquals(1, engines.size());
            assertEquals(secondBattery, Cars.battery(engines.getFirst()));
            assertTrue(assembler.getFrame().value().isEmpty());
            assertNull(((VehicleBatteryAccess) assembler).powerworks$getRawBatteryData());
        }
    }

    @Test
    void theGarageStoresTunesAndDeploysACarWithItsBatteryAndOwnership() {
        try (Scene scene = new Scene()) {
            AutomobileEntity car = Cars.place(scene, scene.player, 5000, ASSEMBLER);
            TractionBatteryState battery = Cars.battery(car);

            // Storing removes the car entity. Each later step takes the stored record returned by
            // the step before it: tune takes the record from store, and deploy takes the record
            // from tune.
            Garage.Result stored = Garage.store(scene.level, car, scene.player);
            assertTrue(stored.success());
            assertTrue(car.isRemoved());
            Garage.Result tuned = Garage.tune(scene.level, stored.stored(),
                    AutomobileFrame.BOOTSTRAP.holder(AutomobileData.DEFAULT.frame().identifier()),
                    AutomobileWheel.BOOTSTRAP.holder(AutomobileData.DEFAULT.wheel().identifier()), scene.player);
            assertTrue(tuned.success());
            // Deploys at x 3.5, z 3.5, the centre of block (3, FLOOR + 1, 3) one above the floor.
            Garage.Result deployed = Garage.deploy(scene.level, tuned.stored(), new Vec3(3.5, Scene.FLOOR + 1, 3.5), scene.player);
            assertTrue(deployed.success());
            AutomobileEntity back = deployed.car();
            assertFalse(back.isRemoved());
            assertEquals(battery, Cars.battery(back));
            // Besides the battery state, the synced energy value must equal the stored amount
            // right after deploying.
            assertEquals(battery.stored(), ((VehicleBatteryAccess) back).powerworks$getSyncedEnergy());
            assertEquals(scene.player.getUUID(), owner(back));
        }
    }

    @Test
    void anEngineSwapMovesTheBatteryWithTheEngine() {
        try (Scene scene = new Scene()) {
            AutomobileEntity car = Cars.place(scene, scene.player, 5000, ASSEMBLER);
            TractionBatteryState battery = Cars.battery(car);
            // swapEngine takes an inventory slot index, so the iron engine is put in slot 3 and
            // that index is passed.
            scene.player.getInventory().setItem(3, ironEngine());
            assertTrue(Garage.swapEngine(scene.level, car, scene.player, 3).success());
            // After the swap the car's engine is not electric and the car holds no raw battery
            // data. The electric engine returned to the inventory carries the battery, and
            // engineWithBattery finds it because its slot is not known in advance.
            assertFalse(AutomobilityBridge.isElectric(car.garageComponents().engine()));
            assertNull(((VehicleBatteryAccess) car).powerworks$getRawBatteryData());
            int slot = engineWithBattery(scene.player);
            ItemStack returned = scene.player.getInventory().getItem(slot);
            assertEquals(battery, Cars.battery(returned));

            // Swapping it back puts the same battery into the car; the iron engine comes out bare.
            assertTrue(Garage.swapEngine(scene.level, car, scene.player, slot).success());
            assertEquals(battery, Cars.battery(car));
            // A result of -1 means no engine in the inventory carries a battery any more. The
            // anyMatch then confirms the bare iron engine did land there.
            assertEquals(-1, engineWithBattery(scene.player));
            assertTrue(scene.player.getInventory().getNonEquipmentItems().stream().anyMatch(stack ->
                    stack.getItem() == AutomobilityItems.AUTOMOBILE_ENGINE.require()));
        }
    }

    @Test
    void theGarageRefusesACarOnACableOrAStrangersRequest() {
        try (Scene scene = new Scene()) {
            // A battery block with a north-facing charger placed on top of it, and an empty car
            // placed two blocks east of the battery.
            scene.place(Powerworks.BATTERY, new BlockPos(0, Scene.FLOOR + 1, 0));
            BlockPos charger = new BlockPos(0, Scene.FLOOR + 2, 0);
            scene.place(scene.player, new ItemStack(Powerworks.LV_CHARGER), charger, Direction.NORTH);
            AutomobileEntity car = Cars.place(scene, scene.player, 0, new BlockPos(2, Scene.FLOOR + 1, 0));
            scene.tick(2);
            // After two ticks, the charger is used and then the car is clicked, so the store that
            // follows sees the car on a cable.
            scene.use(charger, false);
            Cars.click(scene.player, car, false);

            Garage.Result plugged = Garage.store(scene.level, car, scene.player);
            // The verdict is BUSY and refusedBy names powerworks, so this mod's transfer
            // participant blocked the store and the car stays in the world.
            assertEquals(Verdict.BUSY, plugged.verdict());
            assertEquals("powerworks", plugged.refusedBy());
            assertFalse(car.isRemoved());

            // The owner's sneak click takes the car off the cable. Bob's store is then refused
            // only because he is a stranger, and the owner's store succeeds.
            Cars.click(scene.player, car, true);
            assertEquals("powerworks", Garage.store(scene.level, car, scene.player("Bob")).refusedBy());
            assertFalse(car.isRemoved());
            assertTrue(Garage.store(scene.level, car, scene.player).success());
        }
    }
}
