/*
 * Exercises vehicle chargers end to end in a scene. It covers placing single- and multi-cell
 * chargers, taking a charger's cable and plugging it into a parked car, the cable's release
 * conditions, charging and exporting energy, and access for another player. The station helper
 * stacks a charger on a grid node, by default a battery item holding a given energy, and returns
 * the charger's entity. parked waits two ticks after placing a car, and plug takes the cable and
 * then clicks the car. Assertions read the charger's cable holder and connected vehicle UUIDs, its
 * block-state flags, the car's energy through Cars and each player's chat keys.
 */
package com.cynovio.powerworks.vehicle;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.ElectricLampBlock;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.compat.automobility.Cars;
import com.cynovio.powerworks.compat.automobility.VehicleBatteryAccess;
import com.cynovio.powerworks.testing.Scene;
import io.github.foundationgames.automobility.entity.AutomobileEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VehicleChargerTest {
    /**
     * The charger sits directly above the grid block, and cars park two blocks east of it.
     */
    private static final BlockPos GRID = new BlockPos(0, Scene.FLOOR + 1, 0);
    private static final BlockPos CHARGER = GRID.above();
    private static final BlockPos PARKING = new BlockPos(2, Scene.FLOOR + 1, 0);

    /** A pedestal charger standing on a grid battery holding {@code gridStored}. */
    private static VehicleChargerBlockEntity station(Scene scene, long gridStored) {
        return station(scene, Scene.batteryItem(gridStored));
    }

    private static VehicleChargerBlockEntity station(Scene scene, ItemStack grid) {
        // place puts the stack onto the block below its target, so the grid node stands on the
        // floor and the charger is placed onto the grid node.
        scene.place(scene.player, grid, GRID, Direction.NORTH);
        scene.place(scene.player, new ItemStack(Powerworks.LV_CHARGER), CHARGER, Direction.NORTH);
        return scene.entity(CHARGER);
    }

    /** A car of {@code owner}'s, parked long enough to take a cable. */
    private static AutomobileEntity parked(Scene scene, ServerPlayer owner, long stored) {
        AutomobileEntity car = Cars.place(scene, owner, stored, PARKING);
        // Without these two ticks a car is refused as not parked, as the park-first test shows.
        scene.tick(2);
        return car;
    }

    private static void plug(Scene scene, ServerPlayer who, AutomobileEntity car) {
        // A plain use on the charger's north face with empty hands takes the cable; the click on
        // the car then plugs it in.
        scene.use(who, CHARGER, Direction.NORTH, ItemStack.EMPTY, false);
        Cars.click(who, car, false);
    }

    private static long grid(Scene scene) {
        // Reads the grid battery's stored energy, for checking what charging drew from it.
        return scene.<PowerNodeBlockEntity>entity(GRID).energy().stored();
    }

    private static boolean attached(Scene scene) {
        // True while a player holds the cable, and false once it is returned or unplugged.
        return scene.state(CHARGER).getValue(VehicleChargerBlock.CONNECTED);
    }

    @Test
    void chargersArePlacedAndBrokenAsWholeUnits() {
        try (Scene scene = new Scene()) {
            // An urban charger needs the cell above it: a blocked cell refuses the whole charger.
            BlockPos urban = new BlockPos(-4, Scene.FLOOR + 1, 0);
            // Stone in the cell above leaves no room for the urban charger's second cell.
            scene.level.setBlock(urban.above(), Blocks.STONE.defaultBlockState(), 3);
            ItemStack refused = new ItemStack(Powerworks.URBAN_EV_CHARGER);
            // The refused placement is not consumed, and it leaves both the cell and the stack of
            // one unchanged.
            assertFalse(scene.place(scene.player, refused, urban, Direction.NORTH).consumesAction());
            assertTrue(scene.state(urban).isAir());
            assertEquals(1, refused.getCount());
            assertEquals("message.powerworks.charger_placement_blocked", Scene.lastKey(scene.player));

            scene.level.setBlock(urban.above(), Blocks.AIR.defaultBlockState(), 3);
            scene.place(scene.player, new ItemStack(Powerworks.URBAN_EV_CHARGER), urban, Direction.NORTH);
            assertTrue(scene.state(urban).is(Powerworks.URBAN_EV_CHARGER));
            // The upper cell is a part block with PART 1.
            assertEquals(1, scene.state(urban.above()).getValue(VehicleChargerPartBlock.PART));

            // A wallbox goes on a wall and takes four cells.
            for (int x = 2; x <= 5; x++) {
                for (int y = Scene.FLOOR + 1; y <= Scene.FLOOR + 2; y++) {
                    // A stone wall two cells high at z 3, from x 2 to 5, gives the wallbox a face
                    // to mount on.
                    scene.level.setBlock(new BlockPos(x, y, 3), Blocks.STONE.defaultBlockState(), 3);
                }
            }
            BlockPos wallbox = new BlockPos(3, Scene.FLOOR + 1, 2);
            // Clicking the wall's north face at (3, 65, 3) places the wallbox in the cell in front
            // of it, (3, 65, 2).
            scene.use(scene.player, wallbox.south(), Direction.NORTH, new ItemStack(Powerworks.GARAGE_WALLBOX), false);
            assertTrue(scene.state(wallbox).is(Powerworks.GARAGE_WALLBOX));
            List<BlockPos> parts = List.of(wallbox.above(), wallbox.east(), wallbox.east().above());
            for (BlockPos part : parts) {
                // Each of the three other cells, above, east and above-east, records the wallbox
                // cell as its anchor.
                assertEquals(wallbox, scene.<VehicleChargerPartBlockEntity>entity(part).anchor());
            }

            // Only its owner breaks it; breaking any cell removes all of them and drops the charger once.
            ServerPlayer bob = scene.player("Bob");
            // The second player's attempt on the urban charger's upper cell fails and the charger
            // stays.
            assertFalse(scene.destroy(bob, urban.above()));
            assertTrue(scene.state(urban).is(Powerworks.URBAN_EV_CHARGER));
            assertTrue(scene.destroy(scene.player, urban.above()));
            assertTrue(scene.state(urban).isAir() && scene.state(urban.above()).isAir());
            // Breaking the wallbox's upper east cell, not its anchor, still clears all four cells.
            assertTrue(scene.destroy(scene.player, wallbox.east().above()));
            assertTrue(scene.state(wallbox).isAir());
            assertTrue(parts.stream().allMatch(part -> scene.state(part).isAir()));
            // Sorting and then reversing puts the urban key before the garage key. A list of
            // exactly two shows one drop per charger, not one per cell.
            assertEquals(List.of("block.powerworks.urban_ev_charger", "block.powerworks.garage_wallbox"),
                    Cars.drops(scene).stream().map(stack -> stack.getItem().getDescriptionId()).sorted().toList().reversed());
        }
    }

    @Test
    void theCableIsTakenPluggedIntoAParkedCarUnpluggedAndReturned() {
        try (Scene scene = new Scene()) {
            VehicleChargerBlockEntity charger = station(scene, 0);
            AutomobileEntity car = parked(scene, scene.player, 0);
            // A use with empty hands gives the cable to the player and marks the charger attached.
            scene.use(CHARGER, false);
            assertEquals(scene.player.getUUID(), charger.cableHolderUuid());
            assertTrue(attached(scene));
            // Plugging moves the cable from the player to the car: the holder is cleared and the
            // car's UUID is recorded.
            Cars.click(scene.player, car, false);
            assertEquals(car.getUUID(), charger.connectedVehicleUuid());
            assertNull(charger.cableHolderUuid());
            assertTrue(ChargingCables.isConnected(car));

            // Sneak-use on the car unplugs it; taking the cable again and using the station returns it.
            Cars.click(scene.player, car, true);
            // Unplugging sends the cable straight back to the charger, as the third message shows.
            assertNull(charger.connectedVehicleUuid());
            assertFalse(attached(scene));
            // Two uses in a row take the cable and then return it.
            scene.use(CHARGER, false);
            scene.use(CHARGER, false);
            assertNull(charger.cableHolderUuid());
            assertFalse(attached(scene));
            // The five keys follow the steps: take, plug, unplug with its return, take, return.
            assertEquals(List.of("message.powerworks.cable_taken", "message.powerworks.cable_connected",
                    "message.powerworks.cable_returned", "message.powerworks.cable_taken",
                    "message.powerworks.cable_returned"), Scene.keys(scene.player));
        }
    }

    @Test
    void aCarMustBeParkedToBePlugged() {
        try (Scene scene = new Scene()) {
            VehicleChargerBlockEntity charger = station(scene, 0);
            // Placed without the two parked ticks.
            AutomobileEntity car = Cars.place(scene, scene.player, 0, PARKING);
            plug(scene, scene.player, car);
            assertNull(charger.connectedVehicleUuid());
            assertEquals(scene.player.getUUID(), charger.cableHolderUuid());
            // After the refusal, the cable stays with the player.
            assertEquals("message.powerworks.cable_park_first", Scene.lastKey(scene.player));
        }
    }

    @Test
    void theCableIsReleasedAfterTimeoutDistanceDrivingOffRemovalOfCarOrChargerAndServerStop() {
        // The scene is declared outside the try so the last car can still be checked after close,
        // once the server has stopped.
        Scene scene = new Scene();
        AutomobileEntity last;
        try (scene) {
            VehicleChargerBlockEntity charger = station(scene, 0);
            scene.use(CHARGER, false);
            // The hold lasts 899 ticks; the 900th tick releases the cable and clears the attached
            // flag.
            scene.tick(899);
            assertEquals(scene.player.getUUID(), charger.cableHolderUuid());
            scene.tick(1);
            assertNull(charger.cableHolderUuid());
            assertFalse(attached(scene));

            scene.use(CHARGER, false);
            // Moving the player about 7 blocks south of the charger releases a held cable within
            // one tick. The player is then moved back to the spot where scene players start.
            scene.player.teleportTo(0.5, Scene.FLOOR + 1, 7.5);
            scene.tick(1);
            assertNull(charger.cableHolderUuid());
            scene.player.teleportTo(0.5, Scene.FLOOR + 1, -2.5);

            AutomobileEntity removed = parked(scene, scene.player, 0);
            plug(scene, scene.player, removed);
            assertEquals(removed.getUUID(), charger.connectedVehicleUuid());
            // Discarding the plugged car clears the connection on the next tick.
            removed.discard();
            scene.tick(1);
            assertNull(charger.connectedVehicleUuid());

            AutomobileEntity driven = parked(scene, scene.player, 1000);
            plug(scene, scene.player, driven);
            // This second plain click on the already plugged car leaves the player riding it, as
            // the stopRiding call below shows. Accelerating for one tick then unplugs it.
            Cars.click(scene.player, driven, false);
            driven.input.accelerating = true;
            scene.tick(1);
            assertNull(charger.connectedVehicleUuid());
            assertFalse(ChargingCables.isConnected(driven));
            // The driven car is removed so it does not sit at PARKING, where the next car is
            // placed.
            scene.player.stopRiding();
            driven.discard();

            AutomobileEntity orphaned = parked(scene, scene.player, 0);
            plug(scene, scene.player, orphaned);
            // Breaking the charger unplugs the car it was feeding.
            scene.destroy(scene.player, CHARGER);
            assertFalse(ChargingCables.isConnected(orphaned));
            scene.place(scene.player, new ItemStack(Powerworks.LV_CHARGER), CHARGER, Direction.NORTH);
            // The charger placed again has its own block entity, so the variable is fetched again.
            charger = scene.entity(CHARGER);

            last = parked(scene, scene.player, 0);
            plug(scene, scene.player, last);
            assertTrue(ChargingCables.isConnected(last));
        }
        // Closing the scene stops the server, which releases the cable from the last car.
        assertFalse(ChargingCables.isConnected(last));
    }

    @Test
    void aPluggedCarChargesFromTheGridAndTheMeterReportsIt() {
        try (Scene scene = new Scene()) {
            // The grid holds 65,536, far more than the 320 drawn during the test.
            VehicleChargerBlockEntity charger = station(scene, 65_536);
            AutomobileEntity car = parked(scene, scene.player, 0);
            plug(scene, scene.player, car);
            long gridBefore = grid(scene);
            scene.tick(10);
            // Ten ticks at 32 a tick give 320 in the car, and the same value is synced and read
            // through VehicleBatteryAccess.
            assertEquals(10 * 32, Cars.stored(car));
            assertEquals(10 * 32, ((VehicleBatteryAccess) car).powerworks$getSyncedEnergy());
            // The grid loses at least what the car gained.
            assertTrue(gridBefore - grid(scene) >= 10 * 32);
            assertEquals("charging", charger.status());
            assertTrue(scene.state(CHARGER).getValue(VehicleChargerBlock.RUNNING));

            // A use holding coal reports the status instead of taking the cable.
            scene.use(scene.player, CHARGER, Direction.NORTH, new ItemStack(Items.COAL), false);
            assertEquals("message.powerworks.charger_status", Scene.lastKey(scene.player));
        }
    }

    @Test
    void exportFeedsTheGridButKeepsTheTwentyPercentReserve() {
        try (Scene scene = new Scene()) {
            // The grid node is an electric lamp, a consumer, so energy exported from the car has
            // somewhere to go and lights it.
            VehicleChargerBlockEntity charger = station(scene, new ItemStack(Powerworks.ELECTRIC_LAMP));
            // A fifth of the capacity is the twenty-percent reserve; the car starts 6 above it.
            long reserve = Cars.CAPACITY / 5;
            AutomobileEntity car = parked(scene, scene.player, reserve + 6);
            // A sneaking use with empty hands switches the charger to export mode.
            scene.use(CHARGER, true);
            assertTrue(charger.exporting());
            assertEquals("message.powerworks.charger_mode_export", Scene.lastKey(scene.player));
            plug(scene, scene.player, car);
            scene.tick(1);
            // The lamp takes 2 a tick from the car.
            assertEquals(reserve + 4, Cars.stored(car));
            assertEquals("exporting", charger.status());
            assertTrue(scene.state(GRID).getValue(ElectricLampBlock.LIT));
            // From reserve plus 4, two ticks at 2 reach the reserve, and export stops there for
            // the remaining ticks.
            scene.tick(10);
            assertEquals(reserve, Cars.stored(car));
            assertEquals("reserve", charger.status());

            // A second sneaking use switches back to charging.
            scene.use(CHARGER, true);
            assertFalse(charger.exporting());
            assertEquals("message.powerworks.charger_mode_charge", Scene.lastKey(scene.player));
        }
    }

    @Test
    void strangersUseTheChargerOnlyWhenItsNetworkChargesPublicly() {
        try (Scene scene = new Scene()) {
            VehicleChargerBlockEntity charger = station(scene, 65_536);
            ServerPlayer bob = scene.player("Bob");
            // The car belongs to the second player, who has no access to the charger's network.
            AutomobileEntity car = parked(scene, bob, 0);
            plug(scene, bob, car);
            assertNull(charger.cableHolderUuid());
            assertNull(charger.connectedVehicleUuid());
            // Taking the cable is refused, so neither a holder nor a car is recorded.
            assertEquals("message.powerworks.access_denied", Scene.keys(bob).getFirst());

            // The owner opens public charging on the charger's network, and the command returns 1
            // on success.
            assertEquals(1, scene.command(scene.player,
                    "/powerworks_access public_charging " + charger.networkBinding().network() + " on 1000 16 0"));
            // One tick later, the charger's PUBLIC flag is set.
            scene.tick(1);
            assertTrue(scene.state(CHARGER).getValue(VehicleChargerBlock.PUBLIC));
            plug(scene, bob, car);
            assertEquals(car.getUUID(), charger.connectedVehicleUuid());
            // contains is used because the second player's earlier refusal is still in the list.
            assertTrue(Scene.keys(bob).contains("message.powerworks.public_cable_taken"));
            // Five ticks at 16 give 80, half the 32 a tick the owner's car took in the charging
            // test.
            scene.tick(5);
            // A public customer gets at most the owner quota of 16 a tick.
            assertEquals(5 * 16, Cars.stored(car));
        }
    }
}
