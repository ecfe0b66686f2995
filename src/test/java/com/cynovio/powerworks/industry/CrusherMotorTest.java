/*
 * Tests a crusher driven by an electric motor whose shaft points into it. Most tests call line()
 * to build a charged battery, a motor and a crusher in a row, then feed cobblestone through the
 * menu, through hoppers or straight into slot 0. They then tick the server and check the slots,
 * the motor's RUNNING state and status key, the crusher's status code and the battery's charge.
 * One test also ticks a client copy of the level to watch the motor's shaft angle, and another
 * places a motor whose shaft misses the crusher.
 */
package com.cynovio.powerworks.industry;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CrusherMotorTest {
    /**
     * The three positions sit one block apart along x at height 65, so each block's east face
     * touches the next block.
     */
    private static final BlockPos BATTERY = new BlockPos(-1, 65, 0);
    private static final BlockPos MOTOR = new BlockPos(0, 65, 0);
    private static final BlockPos CRUSHER = new BlockPos(1, 65, 0);

    @Test
    void motorDrivesTheCrusherFromCobblestoneToGravelToSand() {
        try (Scene scene = new Scene()) {
            line(scene);
            CrusherBlockEntity crusher = scene.entity(CRUSHER);
            ElectricMotorBlockEntity motor = scene.entity(MOTOR);
            PowerNodeBlockEntity battery = scene.entity(BATTERY);
            scene.player.getInventory().setItem(9, new ItemStack(Items.COBBLESTONE, 1));
            scene.use(CRUSHER, false);
            CrusherMenu menu = (CrusherMenu) scene.player.containerMenu;
            // The crusher's input is menu slot 0 and its output slot 1, so the player's inventory
            // starts at 2 and inventory slot 9 shows up as menu slot 2. Shift-clicking it moves
            // the cobblestone into the crusher's input.
            scene.shiftClick(2);
            scene.tick(50);
            assertTrue(menu.isWorking());
            // After 50 ticks the work progress should be about half of WORK_TICKS. The delta of 1
            // allows for the tick on which work starts.
            assertEquals(CrusherBlockEntity.WORK_TICKS / 2, menu.getWorkProgress(), 1);
            assertTrue(scene.state(MOTOR).getValue(ElectricMotorBlock.RUNNING));
            assertEquals("running", motor.statusKey());
            // The battery should lose DEMAND for each of the 50 ticks. The delta of 8 allows for
            // the tick on which drawing starts.
            assertEquals(65_536 - 50 * ElectricMotorBlockEntity.DEMAND, battery.energy().stored(), 8);
            scene.tick(50);
            assertTrue(crusher.getItem(0).isEmpty());
            assertEquals(Items.GRAVEL, crusher.getItem(1).getItem());

            // The gravel goes back in by hand (out to the last hotbar slot, then in again) and comes out as sand.
            scene.shiftClick(1);
            // With the menu laid out as above, slot 37 is the last hotbar slot, where
            // shift-clicking slot 1 put the gravel.
            scene.shiftClick(37);
            // 101 ticks cover a whole crush of the gravel, with one tick to spare.
            scene.tick(101);
            assertEquals(Items.SAND, crusher.getItem(1).getItem());

            // Cobblestone cannot crush onto sand: the crusher asks the motor for nothing.
            scene.player.getInventory().setItem(9, new ItemStack(Items.COBBLESTONE, 1));
            scene.shiftClick(2);
            // Two ticks let the crusher find that its output is blocked before the charge is
            // sampled. The five ticks after that must draw nothing.
            scene.tick(2);
            long blocked = battery.energy().stored();
            scene.tick(5);
            assertEquals(CrusherBlockEntity.Status.OUTPUT_BLOCKED.ordinal(), menu.getStatusCode());
            assertFalse(scene.state(MOTOR).getValue(ElectricMotorBlock.RUNNING));
            assertEquals(blocked, battery.energy().stored());
        }
    }

    @Test
    void motorToggleStopsTheCrusherAndTheShaftTurnsOnlyWhileRunning() {
        try (Scene scene = new Scene()) {
            line(scene);
            CrusherBlockEntity crusher = scene.entity(CRUSHER);
            crusher.setItem(0, new ItemStack(Items.COBBLESTONE, 4));
            // The client level is ticked after each server tick so that it holds its own copy of
            // the motor's block entity to read the shaft angle from.
            Minecraft client = scene.client(scene.player);
            for (int i = 0; i < 5; i++) {
                scene.tick(1);
                client.tick();
            }
            ElectricMotorBlockEntity shown = (ElectricMotorBlockEntity) client.level.getBlockEntity(MOTOR);
            float angle = shown.getShaftAngle(1.0F);
            client.tick();
            // While the motor runs, the shaft angle moves between client ticks.
            assertNotEquals(angle, shown.getShaftAngle(1.0F));

            // A plain use toggles the motor off and reports that it is disabled.
            scene.use(MOTOR, false);
            assertEquals("message.powerworks.motor_disabled", Scene.lastKey(scene.player));
            // Two ticks let the stop reach the crusher before progress is sampled. The ten ticks
            // after that must leave progress unchanged.
            scene.tick(2);
            client.tick();
            int progress = crusher.getWorkProgress();
            scene.tick(10);
            client.tick();
            assertEquals(progress, crusher.getWorkProgress());
            assertEquals(CrusherBlockEntity.Status.DISABLED, crusher.status());
            angle = shown.getShaftAngle(1.0F);
            client.tick();
            // Once the motor is disabled, the shaft angle stays the same from one client tick to
            // the next.
            assertEquals(angle, shown.getShaftAngle(1.0F));

            // A sneaking use reports the motor's status instead of toggling it.
            scene.use(MOTOR, true);
            assertEquals("message.powerworks.motor_status", Scene.lastKey(scene.player));
        }
    }

    @Test
    void hoppersFeedTheCrusherFromAboveAndEmptyItBelow() {
        try (Scene scene = new Scene()) {
            line(scene);
            CrusherBlockEntity crusher = scene.entity(CRUSHER);
            // The hopper is placed while sneaking, so the click places a block instead of using
            // the crusher.
            scene.sneaking(() -> scene.place(scene.player, Blocks.HOPPER, CRUSHER.above(), Direction.NORTH));
            HopperBlockEntity feed = scene.entity(CRUSHER.above());
            feed.setItem(0, new ItemStack(Items.SAND, 1));
            feed.setItem(1, new ItemStack(Items.COBBLESTONE, 1));
            // The hopper below sits in a pit dug into the floor.
            scene.destroy(scene.player, CRUSHER.below());
            // A stone block two below the crusher gives the pit a floor to place the lower hopper
            // against.
            scene.level.setBlock(CRUSHER.below(2), Blocks.STONE.defaultBlockState(), 3);
            scene.place(scene.player, Blocks.HOPPER, CRUSHER.below(), Direction.NORTH);
            HopperBlockEntity drain = scene.entity(CRUSHER.below());
            // 110 ticks give the top hopper time to pass the cobblestone down and the crusher time
            // to crush it. Only one cobblestone goes in, so one gravel should reach the lower
            // hopper.
            scene.tick(110);
            // Sand is no crusher input, so it stays in the hopper above.
            assertEquals(Items.SAND, feed.getItem(0).getItem());
            assertEquals(Items.GRAVEL, drain.getItem(0).getItem());
            assertTrue(crusher.isEmpty());
        }
    }

    @Test
    void crusherWithoutAMotorBehindItReportsNoMotor() {
        try (Scene scene = new Scene()) {
            // The crusher is placed with no motor to its west.
            scene.place(scene.player, Powerworks.CRUSHER, CRUSHER, Direction.EAST);
            // A motor beside it, shaft pointing past the crusher, does not count.
            scene.place(scene.player, Powerworks.ELECTRIC_MOTOR, CRUSHER.north(), Direction.EAST);
            CrusherBlockEntity crusher = scene.entity(CRUSHER);
            crusher.setItem(0, new ItemStack(Items.COBBLESTONE, 1));
            scene.tick(3);
            assertEquals(CrusherBlockEntity.Status.NO_MOTOR, crusher.status());
            // The motor itself reports no_machine, since nothing sits at the end of its shaft.
            assertEquals("no_machine", ((ElectricMotorBlockEntity) scene.entity(CRUSHER.north())).statusKey());
        }
    }

    /** A full battery, a motor and a crusher in a row eastwards, placed by Alex looking east. */
    private static void line(Scene scene) {
        // The battery starts full at 65 536, the figure the energy checks in the tests count down
        // from.
        scene.battery(BATTERY, 65_536);
        scene.place(scene.player, Powerworks.ELECTRIC_MOTOR, MOTOR, Direction.EAST);
        scene.place(scene.player, Powerworks.CRUSHER, CRUSHER, Direction.EAST);
    }
}
