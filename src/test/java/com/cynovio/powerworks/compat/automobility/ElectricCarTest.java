/*
 * Drives electric Automobility cars in a Scene to check how traction draws on the battery. The
 * first 10 accelerating ticks are ignition and cost nothing, and each powered tick after that
 * costs 8. It also covers the empty-battery stop, brake-before-reverse, regenerative recovery and
 * the battery surviving save, prefab pickup and breaking. Owner and operator access control is
 * checked too. ridden places a car at START and seats the owner, asserting that boarding worked.
 * driveStatus reads the drive status key through the VehicleBatteryAccess mixin. Each test builds
 * its own Scene.
 */
package com.cynovio.powerworks.compat.automobility;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.access.VehicleAccessData;
import com.cynovio.powerworks.testing.Scene;
import io.github.foundationgames.automobility.automobile.AutomobileData;
import io.github.foundationgames.automobility.entity.AutomobileEntity;
import io.github.foundationgames.automobility.entity.AutomobilityEntities;
import io.github.foundationgames.automobility.entity.HitboxEntity;
import io.github.foundationgames.automobility.item.AutomobilityItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ElectricCarTest {
    private static final BlockPos START = new BlockPos(0, Scene.FLOOR + 1, -6);

    /**
     * Places a car with the given charge and has the owning player board it by right click. The
     * asserts fail here if boarding was refused, before any energy is counted.
     */
    private static AutomobileEntity ridden(Scene scene, long stored) {
        AutomobileEntity car = Cars.place(scene, scene.player, stored, START);
        assertTrue(Cars.click(scene.player, car, false).consumesAction());
        assertSame(car, scene.player.getVehicle());
        return car;
    }

    private static String driveStatus(AutomobileEntity car) {
        return ((VehicleBatteryAccess) car).powerworks$getDriveStatus();
    }

    @Test
    void tractionWaitsForIgnitionThenCostsEightPerPoweredTickWithoutBoost() {
        try (Scene scene = new Scene()) {
            AutomobileEntity car = ridden(scene, 1000);
            car.input.accelerating = true;
            Vec3 start = car.position();
            scene.tick(10);
            // The engine is still starting: nothing is paid and the car stays where it is.
            assertEquals(1000, Cars.stored(car));
            assertEquals(start, car.position());
            assertFalse(car.engineRunning());

            scene.tick(20);
            // Worked: 30 ticks minus 10 of ignition leave 20 powered ticks, so 1,000 - 160 = 840
            // remain.
            assertEquals(1000 - 20 * 8, Cars.stored(car));
            assertEquals("driving_forward", driveStatus(car));
            assertTrue(car.engineRunning());
            // The car faces south, which is +z, so it must have moved more than two blocks
            // forward.
            assertTrue(car.getZ() > start.z + 2);
            assertEquals(Cars.stored(car), ((VehicleBatteryAccess) car).powerworks$getSyncedEnergy());

            car.boost(0.5F, 20);
            scene.tick(1);
            // During the boost the horizontal speed equals the engine speed, and the 21st powered
            // tick still costs only 8, so boosting adds no charge.
            assertEquals(car.getEngineSpeed(), car.getHSpeed());
            assertEquals(1000 - 21 * 8, Cars.stored(car));
        }
    }

    @Test
    void anEmptyBatteryStopsTractionAndAnUnpaidPedalDoesNotMoveTheCar() {
        try (Scene scene = new Scene()) {
            // Worked: 7 + 5 * 8 = 47 pays for exactly five powered ticks. After 15 ticks (10
            // ignition and 5 powered), 7 remain, fewer than one tick's 8, so traction stops and
            // those 7 are never spent.
            AutomobileEntity car = ridden(scene, 7 + 5 * 8);
            car.input.accelerating = true;
            scene.tick(15);
            assertEquals(7, Cars.stored(car));
            scene.tick(15);
            assertEquals(0.0F, car.getEngineSpeed());
            Vec3 stopped = car.position();
            scene.tick(10);
            // A pedal that cannot be paid for must not move the car at all over the next 10 ticks.
            assertEquals(stopped, car.position());
            assertEquals(7, Cars.stored(car));
            assertEquals("insufficient_energy", driveStatus(car));
            assertTrue(Scene.keys(scene.player).contains("message.powerworks.vehicle_battery_empty"));
        }
    }

    @Test
    void aBrakedCarDoesNotReverseUntilTheBrakeIsReleased() {
        try (Scene scene = new Scene()) {
            AutomobileEntity car = ridden(scene, 1000);
            car.input.accelerating = true;
            scene.tick(20);
            car.input.accelerating = false;
            car.input.braking = true;
            scene.tick(20);
            // Held brake at a standstill: no reverse, nothing paid. Without the driver's move packets no
            // motion is validated, so braking recovers nothing either.
            assertEquals(0.0F, car.getEngineSpeed());
            // Worked: 20 accelerating ticks give 10 powered ticks costing 80, so 920 remain after
            // braking.
            assertEquals(1000 - 10 * 8, Cars.stored(car));
            assertEquals("braking", driveStatus(car));

            // Releasing the brake for one tick and pressing it again starts reverse. Its 5 ticks
            // at 8 each bring the total to 15 powered ticks, so 1,000 - 120 = 880 remain.
            car.input.braking = false;
            scene.tick(1);
            car.input.braking = true;
            scene.tick(5);
            assertTrue(car.getEngineSpeed() < 0.0F);
            assertEquals("driving_reverse", driveStatus(car));
            assertEquals(1000 - 15 * 8, Cars.stored(car));
        }
    }

    @Test
    void regenerativeBrakingRecoversEnergyAndTellsTheDriver() {
        try (Scene scene = new Scene()) {
            AutomobileEntity car = ridden(scene, 1000);
            car.input.accelerating = true;
            // Cars.drive sends move packets, which regeneration needs. 30 ticks give 20 powered
            // ticks, so 160 is paid and 840 remain.
            Cars.drive(scene, car, 30);
            assertEquals(1000 - 20 * 8, Cars.stored(car));
            car.input.accelerating = false;
            car.input.braking = true;
            Cars.drive(scene, car, 15);
            long recovered = Cars.stored(car) - (1000 - 20 * 8);
            // Paid energy funds a quarter as credit (40 here); braking gives part of it back, at most 8 a tick.
            assertTrue(recovered > 0 && recovered <= 40, "recovered " + recovered);
            // Both the regenerating message and the battery message must have reached the driver
            // during braking.
            assertTrue(Scene.keys(scene.player).contains("message.powerworks.vehicle_regenerating"));
            assertTrue(Scene.keys(scene.player).contains("message.powerworks.vehicle_battery"));
        }
    }

    @Test
    void theBatteryIsSavedAndTravelsWithThePrefabAndTheDroppedEngine() {
        try (Scene scene = new Scene()) {
            AutomobileEntity car = Cars.place(scene, scene.player, 5000, START);
            var battery = Cars.battery(car);
            assertEquals(5000, ((VehicleBatteryAccess) car).powerworks$getSyncedEnergy());

            TagValueOutput saved = TagValueOutput.createWithoutContext();
            // Saving without an id and loading into a fresh entity must round-trip the battery
            // exactly.
            car.saveWithoutId(saved);
            AutomobileEntity loaded = new AutomobileEntity(AutomobilityEntities.AUTOMOBILE.require(), scene.level);
            loaded.load(TagValueInput.create(saved.buildResult()));
            assertEquals(battery, Cars.battery(loaded));

            // Sneak-use picks the car up as its prefab item, battery and ownership included.
            assertTrue(Cars.click(scene.player, car, true).consumesAction());
            assertTrue(car.isRemoved());
            // getFirst relies on the prefab being the only item drop in the box at this point.
            ItemStack prefab = Cars.drops(scene).getFirst();
            assertEquals(battery, Cars.battery(prefab));
            assertEquals(scene.player.getUUID(), VehicleAccessData.fromStack(prefab).binding().owner());

            scene.place(scene.player, prefab, new BlockPos(3, Scene.FLOOR + 1, 3), Direction.SOUTH);
            // Placing the prefab consumes the stack, which leaves no second copy of the battery in
            // hand.
            assertTrue(prefab.isEmpty());
            AutomobileEntity placed = scene.level.getEntitiesOfClass(AutomobileEntity.class,
                    new AABB(new BlockPos(3, Scene.FLOOR + 1, 3))).getFirst();
            assertEquals(battery, Cars.battery(placed));

            // Breaking the car drops its parts, the engine once and carrying the battery.
            scene.level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(-16, 60, -16, 16, 80, 16)).forEach(Entity::discard);
            // Item entities from earlier in the test were discarded just before this, so the six
            // drops counted all come from this car.
            scene.player.attack(placed);
            assertTrue(placed.isRemoved());
            List<ItemStack> engines = Cars.drops(scene).stream()
                    .filter(stack -> stack.getItem() == AutomobilityItems.AUTOMOBILE_ENGINE.require()).toList();
            assertEquals(1, engines.size());
            assertEquals(battery, Cars.battery(engines.getFirst()));
            assertEquals(6, Cars.drops(scene).size());
        }
    }

    @Test
    void onlyTheOwnerOrAnOperatorUsesTheCarAndAMeterShowsItsNetwork() {
        try (Scene scene = new Scene()) {
            AutomobileEntity car = Cars.place(scene, scene.player, 5000, START);
            ServerPlayer bob = scene.player("Bob");
            // Bob is refused both the plain and the sneak click. He gets two access-denied
            // messages, does not ride, and the car is not picked up.
            assertFalse(Cars.click(bob, car, false).consumesAction());
            assertFalse(Cars.click(bob, car, true).consumesAction());
            assertNull(bob.getVehicle());
            assertFalse(car.isRemoved());
            assertEquals(List.of("message.powerworks.vehicle_access_denied", "message.powerworks.vehicle_access_denied"),
                    Scene.keys(bob));

            scene.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Powerworks.ENERGY_METER));
            // Holding an energy meter, the owner's click reports network info instead of boarding.
            assertTrue(Cars.click(scene.player, car, false).consumesAction());
            assertNull(scene.player.getVehicle());
            assertEquals("message.powerworks.vehicle_network_info", Scene.lastKey(scene.player));

            // A driver granted OPERATE may drive until the grant is revoked.
            String network = ((VehicleNetworkAccess) car).powerworks$getVehicleAccess().binding().network().toString();
            // The network id comes from the car's binding, and each command must return 1 for
            // success.
            assertEquals(1, scene.command(scene.player, "/powerworks_access grant " + network + " " + bob.getUUID() + " operate"));
            assertTrue(Cars.click(bob, car, false).consumesAction());
            assertEquals(1, scene.command(scene.player, "/powerworks_access revoke " + network + " " + bob.getUUID()));
            // One tick after the revoke, Bob is out of the seat and the drive status reads
            // access_denied.
            scene.tick(1);
            assertNull(bob.getVehicle());
            assertEquals("access_denied", driveStatus(car));

            // A plain car that nobody owns is free to use.
            scene.place(scene.player, AutomobilityItems.AUTOMOBILE.require().createStack(AutomobileData.DEFAULT),
                    new BlockPos(4, Scene.FLOOR + 1, 4), Direction.SOUTH);
            AutomobileEntity plain = scene.level.getEntitiesOfClass(AutomobileEntity.class,
                    new AABB(new BlockPos(4, Scene.FLOOR + 1, 4))).getFirst();
            // A car built from a plain AutomobileData.DEFAULT stack has no owner binding, so Bob
            // may board it.
            assertTrue(Cars.click(bob, plain, false).consumesAction());
            assertSame(plain, bob.getVehicle());

            // A creative pick of the car's hitbox copies neither its battery nor its ownership.
            ItemStack picked = new HitboxEntity(AutomobilityEntities.HITBOX.require(), scene.level).attachTo(car).getPickResult();
            assertNull(AutomobilityBridge.rawBatteryFromStack(picked));
            assertTrue(VehicleAccessData.fromStack(picked).canAdopt());
        }
    }
}
