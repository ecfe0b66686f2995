/*
 * Drives a scene through placing high-voltage poles and clicking them with a stack of wire coils,
 * then checks the chat keys the player receives, the coils left in the stack and the links each
 * pole entity records. The link helper sends each attempt through the same path: a sneak-use in
 * the air to drop any pending selection, a click on the first pole, then a click on the second.
 * One coil stack is reused across the attempts within a test, so each assertion on its count
 * covers every span paid for earlier in that test.
 */
package com.cynovio.powerworks.overhead;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class OverheadWireTest {
    /**
     * All six sit in a row at y 65 on the scene's floor, with the two poles 8 blocks apart along
     * x, from -2 to 6. The solar panel and step-up transformer lie west of the first pole, and the
     * step-down transformer and battery lie east of the second.
     */
    private static final BlockPos SOLAR = new BlockPos(-4, 65, 0);
    private static final BlockPos STEP_UP = new BlockPos(-3, 65, 0);
    private static final BlockPos POLE_A = new BlockPos(-2, 65, 0);
    private static final BlockPos POLE_B = new BlockPos(6, 65, 0);
    private static final BlockPos STEP_DOWN = new BlockPos(7, 65, 0);
    private static final BlockPos BATTERY = new BlockPos(8, 65, 0);

    /** Sneak-use of the coil in the air (drops any pending selection), then a click on each pole. */
    private static String link(Scene scene, ItemStack coils, BlockPos first, BlockPos second) {
        scene.useInAir(scene.player, coils, true);
        // Asserting the cancel message makes each attempt start with no pole selected, so a
        // selection left by an earlier refused attempt cannot turn the first click into the far
        // end of a span.
        assertEquals("message.powerworks.hv_wire.cancelled", Scene.lastKey(scene.player));
        scene.use(scene.player, first, Direction.UP, coils, false);
        // Clearing here means the key returned comes from the click on the second pole, not from
        // the selection message of the first.
        scene.player.clearMessages();
        scene.use(scene.player, second, Direction.UP, coils, false);
        return Scene.lastKey(scene.player);
    }

    private static int droppedCoils(Scene scene) {
        // This is a running total over every coil item entity in the level, not just those dropped
        // since the last call, which is why the second test expects 2 and then 3.
        return scene.level.getAllEntities().stream().filter(e -> e instanceof ItemEntity).map(e -> ((ItemEntity) e).getItem())
                .filter(stack -> stack.is(Powerworks.HV_WIRE_COIL)).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void coilLinksTwoPolesAndTheWireCarriesSolarPowerToTheBattery() {
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.SOLAR_PANEL, SOLAR);
            scene.place(scene.player, Powerworks.STEP_UP_TRANSFORMER, STEP_UP, Direction.EAST);
            scene.place(Powerworks.HV_POLE, POLE_A);
            scene.place(Powerworks.HV_POLE, POLE_B);
            scene.place(scene.player, Powerworks.STEP_DOWN_TRANSFORMER, STEP_DOWN, Direction.EAST);
            scene.place(Powerworks.BATTERY, BATTERY);
            PowerNodeBlockEntity battery = scene.entity(BATTERY);
            scene.tick(20);
            // The battery is still empty after 20 ticks, so any energy it holds later can only
            // have crossed the span.
            assertEquals(0, battery.energy().stored(), "no wire yet");

            ItemStack coils = new ItemStack(Powerworks.HV_WIRE_COIL, 4);
            scene.use(scene.player, POLE_A, Direction.UP, coils, false);
            scene.use(scene.player, POLE_B, Direction.UP, coils, false);
            assertEquals(List.of("message.powerworks.hv_wire.selected", "message.powerworks.hv_wire.connected"), Scene.keys(scene.player));
            // POLE_A at x -2 and POLE_B at x 6 are 8 blocks apart, and the stack of 4 goes to 3.
            assertEquals(3, coils.getCount(), "an 8-block span costs one coil");
            HvPoleBlockEntity a = scene.entity(POLE_A), b = scene.entity(POLE_B);
            // Both ends must record the link, each naming the other's position and identity.
            assertTrue(a.hasLink(POLE_B, b.identity()) && b.hasLink(POLE_A, a.identity()));

            scene.tick(20);
            assertTrue(battery.energy().stored() > 0, "energy crossed the span");
            // The pole's meter counts the wire as active, one of its one wire.
            scene.use(POLE_B, true);
            assertEquals("message.powerworks.hv_wire.meter", Scene.lastKey(scene.player));
            assertEquals(List.of(1, 1), Arrays.asList(Scene.lastArgs(scene.player)).subList(0, 2));
        }
    }

    @Test
    void removedWiresRefundTheirCoilsOnceAndStaleEndsAreDroppedByUpkeep() {
        try (Scene scene = new Scene()) {
            // far lies 7 blocks south of POLE_A along z. With the A to B span, each costs one
            // coil, taking the stack of 8 to 6.
            BlockPos far = new BlockPos(-2, 65, 7);
            scene.place(Powerworks.HV_POLE, POLE_A);
            scene.place(Powerworks.HV_POLE, POLE_B);
            scene.place(Powerworks.HV_POLE, far);
            ItemStack coils = new ItemStack(Powerworks.HV_WIRE_COIL, 8);
            assertEquals("message.powerworks.hv_wire.connected", link(scene, coils, POLE_A, POLE_B));
            assertEquals("message.powerworks.hv_wire.connected", link(scene, coils, POLE_A, far));
            assertEquals(6, coils.getCount());

            // Sneak-use with the coil removes every wire of the clicked pole and refunds each once.
            scene.use(scene.player, POLE_A, Direction.UP, coils, true);
            assertEquals("message.powerworks.hv_wire.removed", Scene.lastKey(scene.player));
            assertEquals(List.of(2), Arrays.asList(Scene.lastArgs(scene.player)));
            // Two wires were removed, so two coils drop, one per span. No coil is refunded twice
            // even though each wire has two ends.
            assertEquals(2, droppedCoils(scene));
            HvPoleBlockEntity b = scene.entity(POLE_B);
            assertTrue(b.wires().isEmpty());

            // Breaking a pole unlinks its partner and drops the span's coil.
            link(scene, coils, POLE_A, POLE_B);
            // Relinking spends one coil from the stack. Breaking POLE_A then adds one dropped coil
            // to the two already lying there, making 3.
            scene.destroy(scene.player, POLE_A);
            assertTrue(b.wires().isEmpty());
            assertEquals(3, droppedCoils(scene));

            // A partner removed while this pole's chunk was unloaded is found gone by the upkeep tick.
            scene.place(Powerworks.HV_POLE, POLE_A);
            link(scene, coils, POLE_A, POLE_B);
            // Chunk (0, 0) holds POLE_B at x 6 but not POLE_A at x -2, which lies in chunk -1. The
            // setBlock removal of POLE_A therefore happens while POLE_B is not loaded.
            assertTrue(scene.level.unloadChunk(0, 0));
            scene.level.setBlock(POLE_A, Blocks.AIR.defaultBlockState(), 3);
            scene.level.loadChunk(0, 0);
            // The entity is fetched again after the reload rather than reusing b. Right after
            // loading, it still lists the wire to the removed pole.
            HvPoleBlockEntity reloaded = scene.entity(POLE_B);
            assertEquals(1, reloaded.wires().size());
            // Within 20 ticks the upkeep finds the partner gone and drops the wire.
            scene.tick(20);
            assertTrue(reloaded.wires().isEmpty());
        }
    }

    @Test
    void spansAreRefusedWhenTooLongObstructedUnpaidOrRepeated() {
        try (Scene scene = new Scene()) {
            // The scene's stone floor only spans x -8 to 8, so this row extends it far enough to
            // carry the pole at x 23.
            for (int x = 9; x <= 24; x++) scene.level.setBlock(new BlockPos(x, 64, 0), Blocks.STONE.defaultBlockState(), 3);
            // tooFar is 25 blocks east of POLE_A, and distant is 10 east and 3 north of it. walled
            // is 6 blocks south of it, with stone placed at z 3 between them.
            BlockPos tooFar = new BlockPos(23, 65, 0), distant = new BlockPos(8, 65, -3), walled = new BlockPos(-2, 65, 6);
            for (BlockPos pole : List.of(POLE_A, POLE_B, tooFar, distant, walled)) scene.place(Powerworks.HV_POLE, pole);
            scene.level.setBlock(new BlockPos(-2, 65, 3), Blocks.STONE.defaultBlockState(), 3);
            // With two coils, the A to B span takes one. That leaves too few for the span to
            // distant, which must cost more than one.
            ItemStack coils = new ItemStack(Powerworks.HV_WIRE_COIL, 2);

            // None of the refusals touch the stack; only the connected span is paid for, so one
            // coil is left at the end.
            assertEquals("message.powerworks.hv_wire.too_far", link(scene, coils, POLE_A, tooFar));
            assertEquals("message.powerworks.hv_wire.same_pole", link(scene, coils, POLE_A, POLE_A));
            assertEquals("message.powerworks.hv_wire.obstructed", link(scene, coils, POLE_A, walled));
            assertEquals("message.powerworks.hv_wire.connected", link(scene, coils, POLE_A, POLE_B));
            assertEquals("message.powerworks.hv_wire.need_coils", link(scene, coils, POLE_A, distant));
            // Clicking the same pair in the reverse order still counts as a repeat.
            assertEquals("message.powerworks.hv_wire.already_connected", link(scene, coils, POLE_B, POLE_A));
            assertEquals(1, coils.getCount());
        }
    }
}
