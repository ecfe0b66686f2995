/*
 * Builds a twelve-block steam station around a controller and checks its status key, lit and
 * enabled states, water circuit and generated energy as players feed, toggle and break it. The
 * build helper places every block through the player and returns the controller's entity, which
 * each test then reads. Water, access and toggling are exercised through clicks on other parts of
 * the structure, asserting that each reaches the one controller. Assembly checks read the topology
 * status from SteamStationService.stamp after a tick.
 */
package com.cynovio.powerworks.steam;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.generation.CombustionGeneratorBlock;
import com.cynovio.powerworks.generation.SteamPlantTopology;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SteamStationTest {
    // A station facing north: the controller at the south-east bottom corner, parts 2 west, 1 north and 1 up.
    private static final BlockPos CONTROLLER = new BlockPos(0, 65, 0);
    /**
     * Controller, boiler, turbine and condenser each take one fixed cell of the 3 by 2 by 2 box
     * that build fills; the other eight cells are casings.
     */
    private static final BlockPos BOILER = new BlockPos(-1, 65, -1);
    private static final BlockPos TURBINE = new BlockPos(0, 65, -1);
    private static final BlockPos CONDENSER = new BlockPos(0, 66, 0);
    /**
     * This is one of those eight casings, in the upper row at the west end, used wherever a test
     * needs one particular casing.
     */
    private static final BlockPos CASING = new BlockPos(-2, 66, -1);
    /**
     * Three blocks south of the controller, at the end of the cable and step-down transformer
     * placed in the first test.
     */
    private static final BlockPos BATTERY = new BlockPos(0, 65, 3);

    @Test
    void assembledStationWithWaterFeedsHvAndABrokenPartStopsIt() {
        try (Scene scene = new Scene()) {
            SteamStationBlockEntity station = build(scene, null);
            // HV leaves through the back (south) face, down to LV for the battery.
            scene.place(scene.player, Powerworks.HV_CABLE, new BlockPos(0, 65, 1), Direction.SOUTH);
            scene.place(scene.player, Powerworks.STEP_DOWN_TRANSFORMER, new BlockPos(0, 65, 2), Direction.SOUTH);
            scene.place(scene.player, Powerworks.BATTERY, BATTERY, Direction.SOUTH);
            PowerNodeBlockEntity battery = scene.entity(BATTERY);

            // In a hopper menu, slots 0 to 4 are its own and slot 5 is the first main-inventory
            // slot, index 9. The shift-click below therefore moves this coal into the controller.
            scene.player.getInventory().setItem(9, new ItemStack(Items.COAL, 3));
            scene.use(CONTROLLER, true);
            assertSame(MenuType.HOPPER, scene.player.containerMenu.getType());
            scene.shiftClick(5);
            scene.player.closeContainer();
            scene.tick(3);
            // Fuel alone is not enough: with an empty water circuit, the station reports no water
            // and the battery gets nothing.
            assertEquals("steam_no_water", station.statusKey());
            assertEquals(0, battery.energy().stored());

            // A bucket poured into any part reaches the controller's circuit.
            scene.use(scene.player, BOILER, Direction.UP, new ItemStack(Items.WATER_BUCKET), false);
            assertEquals("message.powerworks.steam_water_filled", Scene.lastKey(scene.player));
            // The filled bucket is swapped for an empty one in the main hand.
            assertEquals(Items.BUCKET, scene.player.getItemInHand(InteractionHand.MAIN_HAND).getItem());
            scene.tick(20);
            assertEquals("running", station.statusKey());
            assertEquals(256, station.metrics().generated());
            assertTrue(scene.state(CONTROLLER).getValue(CombustionGeneratorBlock.LIT));
            long charged = battery.energy().stored();
            // The bound is 19 times 60, 1140, over these 20 ticks, and the battery's actual value
            // goes into the failure message.
            assertTrue(charged >= 19 * 60, "battery " + charged);

            // Breaking one part unassembles the station; within 5 ticks the status falls back and
            // the controller goes unlit.
            scene.destroy(scene.player, TURBINE);
            scene.tick(5);
            assertEquals("steam_unassembled", station.statusKey());
            assertFalse(scene.state(CONTROLLER).getValue(CombustionGeneratorBlock.LIT));
            // The battery may gain up to 64 more after the break, but no more than that.
            assertTrue(battery.energy().stored() <= charged + 64);
        }
    }

    @Test
    void waterCircuitFillsOnceAndDrainsOnlyWhileTheStationIsOff() {
        try (Scene scene = new Scene()) {
            build(scene, null);
            // Both buckets go into the same circuit. The first, at the controller, fills it, so
            // the one poured at the condenser is refused as full.
            scene.use(scene.player, CONTROLLER, Direction.UP, new ItemStack(Items.WATER_BUCKET), false);
            scene.use(scene.player, CONDENSER, Direction.UP, new ItemStack(Items.WATER_BUCKET), false);
            // Draining while the station is enabled is refused with a hint to disable it first.
            scene.use(scene.player, CONTROLLER, Direction.UP, new ItemStack(Items.BUCKET), false);
            // A plain use on a casing toggles the controller it belongs to.
            scene.use(scene.player, CASING, Direction.UP, ItemStack.EMPTY, false);
            assertFalse(scene.state(CONTROLLER).getValue(CombustionGeneratorBlock.ENABLED));
            // With the controller disabled, the same empty bucket now drains the circuit and comes
            // back as a water bucket.
            scene.use(scene.player, CONTROLLER, Direction.UP, new ItemStack(Items.BUCKET), false);
            assertEquals(Items.WATER_BUCKET, scene.player.getItemInHand(InteractionHand.MAIN_HAND).getItem());
            // One message per click, in order, shows that a single bucket filled the whole
            // circuit.
            assertEquals(List.of("message.powerworks.steam_water_filled", "message.powerworks.steam_water_full",
                    "message.powerworks.steam_water_disable_to_drain", "message.powerworks.generator_disabled",
                    "message.powerworks.steam_water_drained"), Scene.keys(scene.player));
        }
    }

    @Test
    void partsRefuseAPlayerWithoutOperateAndServeOneWhoIsGrantedIt() {
        try (Scene scene = new Scene()) {
            SteamStationBlockEntity station = build(scene, null);
            // A second player who neither placed the station nor was granted anything on it.
            ServerPlayer bob = scene.player("Bob");
            scene.use(bob, CASING, Direction.UP, ItemStack.EMPTY, false);
            scene.use(bob, BOILER, Direction.UP, new ItemStack(Items.WATER_BUCKET), false);
            scene.use(bob, CONDENSER, Direction.UP, ItemStack.EMPTY, true);
            // Each of the three refused actions leaves its target unchanged: the controller stays
            // enabled, the circuit stays empty and no menu opens for the second player.
            assertTrue(scene.state(CONTROLLER).getValue(CombustionGeneratorBlock.ENABLED));
            assertEquals(0, station.circuitWater());
            assertSame(bob.inventoryMenu, bob.containerMenu);
            assertEquals(List.of("message.powerworks.access_denied", "message.powerworks.access_denied",
                    "message.powerworks.access_denied"), Scene.keys(bob));

            // The first argument of the info reply is the value the grant command takes before the
            // player UUID and the permission name.
            scene.command(scene.player, "/powerworks_access info");
            scene.command(scene.player, "/powerworks_access grant " + Scene.lastArgs(scene.player)[0] + " " + bob.getUUID() + " operate");
            // With operate granted, the same casing click now disables the controller.
            scene.use(bob, CASING, Direction.UP, ItemStack.EMPTY, false);
            assertFalse(scene.state(CONTROLLER).getValue(CombustionGeneratorBlock.ENABLED));
            assertEquals("message.powerworks.generator_disabled", Scene.lastKey(bob));
        }
    }

    @Test
    void stationRequiresEveryPartInPlaceAndFacingTheControllersWay() {
        try (Scene scene = new Scene()) {
            // One casing built looking west faces east, against the station's north.
            SteamStationBlockEntity station = build(scene, CASING);
            scene.use(scene.player, CONTROLLER, Direction.UP, new ItemStack(Items.WATER_BUCKET), false);
            scene.tick(1);
            // After one tick, the askew casing is reported as a wrong facing, and the station
            // stays unassembled even with water poured in.
            assertEquals(SteamPlantTopology.Status.WRONG_FACING, SteamStationService.stamp(station).status());
            assertEquals("steam_unassembled", station.statusKey());

            // The boiler's place taken by a casing is a missing part, which outranks the facing.
            scene.destroy(scene.player, BOILER);
            // This casing faces south like the rest, so the faults left are the missing boiler and
            // the askew casing elsewhere.
            scene.place(scene.player, Powerworks.STEAM_CASING, BOILER, Direction.SOUTH);
            scene.tick(1);
            assertEquals(SteamPlantTopology.Status.MISSING_PART, SteamStationService.stamp(station).status());

            // A part that belongs to no controller tells the player so.
            scene.place(scene.player, Powerworks.STEAM_BOILER, new BlockPos(5, 65, 5), Direction.SOUTH);
            // This boiler lies outside any station box, so using it finds no controller.
            scene.use(new BlockPos(5, 65, 5), false);
            assertEquals("message.powerworks.steam_no_owner", Scene.lastKey(scene.player));

            // Both wrong blocks are broken and replaced: a boiler in its own cell and a casing
            // placed looking south, as build places them.
            scene.destroy(scene.player, CASING);
            scene.destroy(scene.player, BOILER);
            scene.place(scene.player, Powerworks.STEAM_BOILER, BOILER, Direction.SOUTH);
            // Sneaking is needed because the cell below holds another casing of the station.
            scene.sneaking(() -> scene.place(scene.player, Powerworks.STEAM_CASING, CASING, Direction.SOUTH));
            scene.tick(1);
            assertEquals(SteamPlantTopology.Status.VALID, SteamStationService.stamp(station).status());
        }
    }

    /** The twelve blocks of a north-facing station, placed looking south; {@code askew} is placed looking west. */
    private static SteamStationBlockEntity build(Scene scene, BlockPos askew) {
        for (int y = 65; y <= 66; y++) {
            for (int x = -2; x <= 0; x++) {
                for (int z = -1; z <= 0; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Four cells get their own part and the remaining eight are casings.
                    ItemLike item = pos.equals(CONTROLLER) ? Powerworks.STEAM_GENERATOR : pos.equals(BOILER) ? Powerworks.STEAM_BOILER
                            : pos.equals(TURBINE) ? Powerworks.STEAM_TURBINE : pos.equals(CONDENSER) ? Powerworks.STEAM_CONDENSER
                            : Powerworks.STEAM_CASING;
                    // Only the cell named by askew is placed looking west; with null nothing
                    // matches, so every block looks south.
                    Direction look = pos.equals(askew) ? Direction.WEST : Direction.SOUTH;
                    // The upper row goes on top of parts, so Alex sneaks to place instead of using them.
                    scene.sneaking(() -> scene.place(scene.player, item, pos, look));
                }
            }
        }
        // The controller cell holds the station's entity, returned through the unchecked cast in
        // the scene's entity helper.
        return scene.entity(CONTROLLER);
    }
}
