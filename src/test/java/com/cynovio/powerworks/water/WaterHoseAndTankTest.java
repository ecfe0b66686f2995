/*
 * Tests water hoses and tanks around the north-facing pump at PUMP. A hose joins the pump's front
 * inlet or east outlet socket to a target. The pump then moves water in 1000 ml steps, paid from a
 * battery behind it. The hose helpers click the pump's socket, optionally walk, then click the
 * target face and return every message key of that exchange. The tests check which ends each
 * socket accepts, the 16 block limit and obstruction, disconnecting with a refund and cancelling,
 * pumping from tank to tank, and the tank's fill level, item data and menu.
 */
package com.cynovio.powerworks.water;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.cynovio.powerworks.water.WaterPumpTest.PUMP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WaterHoseAndTankTest {
    /**
     * Two blocks east of the pump, past the block touching its east side; tests name it by
     * clicking the top of (2, 64, 0).
     */
    static final BlockPos OUTLET_AIR = new BlockPos(2, 65, 0);

    /** Clicks the pump's inlet (front) or outlet (east side) socket with the hoses, then the target's face. */
    static List<String> hose(Scene scene, ItemStack hoses, Direction socket, BlockPos target, Direction face) {
        // Clicks both ends from wherever the player stands now.
        return hose(scene, hoses, socket, target, face, scene.player.position());
    }

    /** The same, walking to {@code clickFrom} between the two clicks. */
    static List<String> hose(Scene scene, ItemStack hoses, Direction socket, BlockPos target, Direction face, Vec3 clickFrom) {
        // Clearing first makes the returned list hold only this exchange's keys.
        scene.player.clearMessages();
        scene.use(scene.player, PUMP, socket, hoses, false);
        // The move puts a far target within the player's reach, and the selection made by the
        // first click holds across it.
        scene.player.setPos(clickFrom.x, clickFrom.y, clickFrom.z);
        scene.use(scene.player, target, face, hoses, false);
        return Scene.keys(scene.player);
    }

    @Test
    void hoseConnectsTheInletToASourceAndTheOutletToAirThenSneakDisconnectsWithRefundAndSneakInTheAirCancels() {
        try (Scene scene = new Scene()) {
            BlockPos source = new BlockPos(-1, 65, -2);
            scene.level.setBlock(source, Blocks.WATER.defaultBlockState(), 3);
            scene.place(Powerworks.WATER_PUMP, PUMP);
            PowerNodeBlockEntity battery = scene.battery(PUMP.south(), 1000);
            ItemStack hoses = new ItemStack(Powerworks.WATER_HOSE, 4);
            // The inlet end is the source (-1, 65, -2), named by clicking the top of the block
            // beneath it.
            assertEquals(List.of("message.powerworks.water_hose.selected_inlet", "message.powerworks.water_hose.connected"),
                    hose(scene, hoses, Direction.NORTH, source.below(), Direction.UP));
            assertEquals(List.of("message.powerworks.water_hose.selected_outlet", "message.powerworks.water_hose.connected"),
                    hose(scene, hoses, Direction.EAST, OUTLET_AIR.below(), Direction.UP));
            WaterPumpBlockEntity pump = scene.entity(PUMP);
            assertEquals(source, pump.intakePos());
            assertEquals(OUTLET_AIR, pump.outletPos());
            // Each connection uses one hose: four minus two.
            assertEquals(2, hoses.getCount());

            // The first pulse draws through the inlet hose, the next one places the bucket at the outlet.
            scene.tick(45);
            // The energy shows only two paid pulses in these 45 ticks, one draw and one discharge,
            // so the store ends empty.
            assertTrue(scene.state(source).isAir());
            assertTrue(scene.state(OUTLET_AIR).is(Blocks.WATER));
            assertEquals(0, pump.waterMl());
            assertEquals(1000 - 2 * WaterPumpBlockEntity.ENERGY_PER_BUCKET, battery.energy().stored());

            scene.player.clearMessages();
            // A sneaking use on the outlet socket removes that hose and gives it back, so the
            // stack goes from 2 to 3.
            scene.use(scene.player, PUMP, Direction.EAST, hoses, true);
            assertNull(pump.outletPos());
            assertEquals(3, hoses.getCount());
            // This selects the outlet again, a sneaking use in the air cancels it, and the target
            // click then finds nothing selected, so it only reports start_at_pump.
            scene.use(scene.player, PUMP, Direction.EAST, hoses, false);
            scene.useInAir(scene.player, hoses, true);
            scene.use(scene.player, OUTLET_AIR.below(), Direction.UP, hoses, false);
            assertEquals(List.of("message.powerworks.water_hose.disconnected", "message.powerworks.water_hose.selected_outlet",
                    "message.powerworks.water_hose.cancelled", "message.powerworks.water_hose.start_at_pump"), Scene.keys(scene.player));
            assertNull(pump.outletPos());
        }
    }

    @Test
    void hoseRefusesEndsBeyondSixteenBlocksBehindObstaclesOrOfTheWrongKind() {
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.WATER_PUMP, PUMP);
            ItemStack hoses = new ItemStack(Powerworks.WATER_HOSE, 4);
            // Inlets need a source or a tank, outlets air or a tank.
            assertEquals("message.powerworks.water_hose.need_source_or_tank",
                    hose(scene, hoses, Direction.NORTH, new BlockPos(-1, 64, -2), Direction.UP).getLast());
            // The inlet click before this named (-1, 65, -2), which is air here and neither source
            // nor tank. Water now fills the outlet end, so the outlet refuses it.
            scene.level.setBlock(OUTLET_AIR, Blocks.WATER.defaultBlockState(), 3);
            assertEquals("message.powerworks.water_hose.need_air_or_tank",
                    hose(scene, hoses, Direction.EAST, OUTLET_AIR.below(), Direction.UP).getLast());
            // Stone now stands at (2, 65, 0), on the line from the east socket to (3, 65, 0).
            scene.level.setBlock(OUTLET_AIR, Blocks.STONE.defaultBlockState(), 3);
            // A block on the way obstructs the hose.
            scene.player.setPos(2.5, 65, 2.5);
            assertEquals("message.powerworks.water_hose.obstructed",
                    hose(scene, hoses, Direction.EAST, new BlockPos(3, 64, 0), Direction.UP).getLast());
            // The stone is removed so the later outlet lines are clear.
            scene.level.setBlock(OUTLET_AIR, Blocks.AIR.defaultBlockState(), 3);

            // Sixteen blocks centre to centre is the longest hose.
            scene.level.setBlock(new BlockPos(12, 64, 12), Blocks.STONE.defaultBlockState(), 3);
            // These stone blocks serve as floors under the two far ends, so their tops can be
            // clicked.
            scene.level.setBlock(new BlockPos(16, 64, 0), Blocks.STONE.defaultBlockState(), 3);
            // From the pump at (0, 65, 0), (12, 65, 12) is sqrt(12² + 12²), about 16.97 blocks,
            // over the limit. (16, 65, 0) is exactly 16 and is accepted, so the limit includes 16.
            // Walking to clickFrom keeps each target within reach.
            assertEquals("message.powerworks.water_hose.too_far",
                    hose(scene, hoses, Direction.EAST, new BlockPos(12, 64, 12), Direction.UP, new Vec3(11.5, 65, 10.5)).getLast());
            // Back near the pump so the first click can reach its socket.
            scene.player.setPos(2.5, 65, 2.5);
            assertEquals("message.powerworks.water_hose.connected",
                    hose(scene, hoses, Direction.EAST, new BlockPos(16, 64, 0), Direction.UP, new Vec3(14.5, 65, 1.5)).getLast());
            assertEquals(new BlockPos(16, 65, 0), scene.<WaterPumpBlockEntity>entity(PUMP).outletPos());
            // Only the one connection made used a hose; the refused ones took none.
            assertEquals(3, hoses.getCount());
        }
    }

    @Test
    void pumpMovesOneBucketPerPaidPulseFromTheInletTankToTheOutletTank() {
        try (Scene scene = new Scene()) {
            BlockPos from = new BlockPos(-2, 65, -3);
            BlockPos to = new BlockPos(3, 65, 0);
            ItemStack filled = new ItemStack(Powerworks.WATER_TANK);
            // The inlet tank starts with three buckets stored in its item.
            WaterTankItemData.write(filled, 3000);
            scene.place(scene.player, filled, from, Direction.NORTH);
            scene.place(Powerworks.WATER_TANK, to);
            scene.place(Powerworks.WATER_PUMP, PUMP);
            PowerNodeBlockEntity battery = scene.battery(PUMP.south(), 1000);
            ItemStack hoses = new ItemStack(Powerworks.WATER_HOSE, 4);
            // For tanks the tank itself is the end: it is clicked on a side face and water then
            // moves into and out of it.
            assertEquals("message.powerworks.water_hose.connected", hose(scene, hoses, Direction.NORTH, from, Direction.EAST).getLast());
            assertEquals("message.powerworks.water_hose.connected", hose(scene, hoses, Direction.EAST, to, Direction.WEST).getLast());

            // A pulse every 20 ticks (four in 70), alternating: draw from the inlet tank, discharge into the outlet tank.
            scene.tick(70);
            // Four pulses in 70 ticks, each paid, alternate draw and discharge, two of each. That
            // leaves 3000 - 2000 = 1000 ml in the inlet tank, 2000 ml delivered and none kept in
            // the pump.
            WaterTankBlockEntity source = scene.entity(from);
            WaterTankBlockEntity target = scene.entity(to);
            assertEquals(1000, source.waterMl());
            assertEquals(2000, target.waterMl());
            assertEquals(0, scene.<WaterPumpBlockEntity>entity(PUMP).waterMl());
            assertEquals(1000 - 4 * WaterPumpBlockEntity.ENERGY_PER_BUCKET, battery.energy().stored());
            // Both 1000 and 2000 ml show fill level 1.
            assertEquals(1, scene.state(from).getValue(WaterTankBlock.LEVEL));
            assertEquals(1, scene.state(to).getValue(WaterTankBlock.LEVEL));
        }
    }

    @Test
    void tankHoldsUpTo64000InBucketsShowsItsFillLevelOpensItsMenuAndItsItemKeepsTheWater() {
        try (Scene scene = new Scene()) {
            BlockPos at = new BlockPos(0, 65, 0);
            scene.place(Powerworks.WATER_TANK, at);
            assertEquals(0, scene.state(at).getValue(WaterTankBlock.LEVEL));
            // An empty tank shows level 0; one water bucket raises it to 1.
            scene.use(scene.player, at, Direction.UP, new ItemStack(Items.WATER_BUCKET), false);
            assertEquals(1, scene.state(at).getValue(WaterTankBlock.LEVEL));
            // The bucket is emptied in the player's hand.
            assertTrue(scene.player.getMainHandItem().is(Items.BUCKET));

            scene.destroy(scene.player, at);
            // The broken tank's drop carries its 1000 ml as item data.
            ItemStack dropped = scene.level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(2)).getFirst().getItem();
            assertEquals(1000, WaterTankItemData.read(dropped).volumeMl());
            // 63,000 ml plus two buckets would pass 64,000: the first bucket reaches it and the
            // second is refused.
            WaterTankItemData.write(dropped, 63_000);
            scene.place(scene.player, dropped, at, Direction.NORTH);
            WaterTankBlockEntity tank = scene.entity(at);
            assertEquals(63_000, tank.waterMl());
            // Placing moves the water out of the item: its data still reads as valid but no longer
            // holds a volume.
            assertTrue(WaterTankItemData.read(dropped).valid() && !WaterTankItemData.read(dropped).present());
            scene.use(scene.player, at, Direction.UP, new ItemStack(Items.WATER_BUCKET), false);
            scene.use(scene.player, at, Direction.UP, new ItemStack(Items.WATER_BUCKET), false);
            assertEquals(64_000, tank.waterMl());
            // A full tank of 64,000 ml shows level 4.
            assertEquals(4, scene.state(at).getValue(WaterTankBlock.LEVEL));
            // Messages are never cleared in this test, so the refusal is the only message key the
            // player received.
            assertEquals(List.of("message.powerworks.water_tank_full"), Scene.keys(scene.player));

            Minecraft client = scene.client(scene.player);
            // Using the tank without sneaking opens its menu; the client tick then handles the
            // opening so the client's menu shows the stored amount.
            scene.use(at, false);
            client.tick();
            assertEquals(64_000, assertInstanceOf(WaterTankMenu.class, client.player.containerMenu).waterMl());
        }
    }
}
