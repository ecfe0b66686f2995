/*
 * Exercises a single battery block: the per-tick transfer limit under surplus supply and surplus
 * demand, the comparator signal from its charge, and keeping the charge on the dropped item. Each
 * scenario builds its own Scene and checks the battery's energy and metrics against
 * BATTERY_CAPACITY and BATTERY_TRANSFER, so the expected numbers follow those constants. The item
 * test reads the charge data stored under BatteryItemData.KEY and forges a copy to check that an
 * overfull one is refused.
 */
package com.cynovio.powerworks.block;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.item.BatteryItemData;
import com.cynovio.powerworks.redstone.BatteryComparatorSignal;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.cynovio.powerworks.block.PowerNodeBlockEntity.BATTERY_CAPACITY;
import static com.cynovio.powerworks.block.PowerNodeBlockEntity.BATTERY_TRANSFER;
import static org.junit.jupiter.api.Assertions.*;

class BatteryTest {
    private static final BlockPos BATTERY = new BlockPos(2, 65, 2);

    @Test
    void batteryChargesAndDischargesAtMost64PerTickWithinItsCapacity() {
        try (Scene scene = new Scene()) {
            // Two joined panels on each side offer more than the battery can take in a tick.
            PowerNodeBlockEntity battery = scene.battery(BATTERY, BATTERY_CAPACITY - 100);
            for (Direction side : Direction.Plane.HORIZONTAL) {
                scene.place(Powerworks.SOLAR_PANEL, BATTERY.relative(side));
                scene.place(Powerworks.SOLAR_PANEL, BATTERY.relative(side, 2));
            }
            scene.tick(1);
            // Eight times the east panel's output stands for all eight panels; it must exceed
            // BATTERY_TRANSFER so that the limit, not the supply, sets the charge.
            assertTrue(8 * scene.<PowerNodeBlockEntity>entity(BATTERY.east()).metrics().generated() > BATTERY_TRANSFER);
            // On the first tick the room is 100, more than the transfer of 64, so exactly 64 goes
            // in.
            assertEquals(BATTERY_TRANSFER, battery.metrics().charged());
            assertEquals(BATTERY_CAPACITY - 100 + BATTERY_TRANSFER, battery.energy().stored());
            scene.tick(1);
            // On the second tick only 100 - 64 = 36 of room remains, so 36 is charged and the
            // battery is full.
            assertEquals(100 - BATTERY_TRANSFER, battery.metrics().charged());
            assertEquals(BATTERY_CAPACITY, battery.energy().stored());
        }
        try (Scene scene = new Scene()) {
            // At night, four lines of (loss-free) switches with lamps along them ask for more than the battery can give.
            scene.level.setDayTime(18000L);
            PowerNodeBlockEntity battery = scene.battery(BATTERY, 1_000);
            for (Direction side : Direction.Plane.HORIZONTAL) {
                for (int distance = 1; distance <= 5; distance++) {
                    BlockPos line = BATTERY.relative(side, distance);
                    scene.place(Powerworks.LV_SWITCH, line);
                    // Sneaking, so the click on the switch places the lamp instead of toggling it.
                    scene.use(scene.player, line, Direction.UP, new ItemStack(Powerworks.ELECTRIC_LAMP), true);
                    // At distance 1 the side positions are the diagonal corners next to the
                    // battery, each shared by two neighbouring lines, so side lamps start at
                    // distance 2.
                    if (distance == 1) continue;
                    scene.place(Powerworks.ELECTRIC_LAMP, line.relative(side.getClockWise()));
                    scene.place(Powerworks.ELECTRIC_LAMP, line.relative(side.getCounterClockWise()));
                }
            }
            scene.tick(1);
            // Demand exceeds what the battery may give, so exactly 64 leaves it and 1_000 - 64 =
            // 936 remains.
            assertEquals(BATTERY_TRANSFER, battery.metrics().discharged());
            assertEquals(1_000 - BATTERY_TRANSFER, battery.energy().stored());
        }
    }

    @Test
    void comparatorBesideTheBatteryReadsItsCharge() {
        try (Scene scene = new Scene()) {
            BlockPos comparator = BATTERY.east();
            scene.place(Powerworks.BATTERY, BATTERY);
            // Facing west, the comparator reads from the block west of it, which is the battery.
            BlockState facingBattery = Blocks.COMPARATOR.defaultBlockState().setValue(ComparatorBlock.FACING, Direction.WEST);
            scene.level.setBlock(comparator, facingBattery, Block.UPDATE_ALL);
            scene.tick(1);
            // An empty battery gives 0 and leaves the comparator unpowered.
            assertEquals(0, output(scene, comparator));
            assertFalse(scene.state(comparator).getValue(ComparatorBlock.POWERED));

            scene.place(Powerworks.SOLAR_PANEL, BATTERY.west());
            scene.tick(3);
            long stored = scene.<PowerNodeBlockEntity>entity(BATTERY).energy().stored();
            assertTrue(stored > 0);
            // After three ticks of solar charge the output equals BatteryComparatorSignal.signal
            // for the stored amount, and this positive charge powers the comparator.
            assertEquals(BatteryComparatorSignal.signal(stored, BATTERY_CAPACITY), output(scene, comparator));
            assertTrue(scene.state(comparator).getValue(ComparatorBlock.POWERED));
        }
        try (Scene scene = new Scene()) {
            scene.battery(BATTERY, BATTERY_CAPACITY);
            scene.level.setBlock(BATTERY.east(), Blocks.COMPARATOR.defaultBlockState().setValue(ComparatorBlock.FACING, Direction.WEST),
                    Block.UPDATE_ALL);
            scene.tick(1);
            // A full battery gives the highest signal, 15.
            assertEquals(15, output(scene, BATTERY.east()));
        }
    }

    @Test
    void brokenBatteryDropsItsChargeOnTheItemAndPlacingItRestoresIt() {
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.SOLAR_PANEL, BATTERY.west());
            scene.place(Powerworks.BATTERY, BATTERY);
            scene.tick(5);
            long stored = scene.<PowerNodeBlockEntity>entity(BATTERY).energy().stored();
            assertTrue(stored > 0);

            // Breaking drops exactly one item entity within a block of the battery; its charge
            // data holds the stored amount, and it does not stack.
            assertTrue(scene.destroy(scene.player, BATTERY));
            List<ItemEntity> drops = scene.level.getEntitiesOfClass(ItemEntity.class, new AABB(BATTERY).inflate(1));
            assertEquals(1, drops.size());
            ItemStack dropped = drops.getFirst().getItem();
            assertEquals(new BatteryItemData.Charge(true, true, stored), BatteryItemData.read(dropped));
            assertEquals(1, dropped.getMaxStackSize());

            BlockPos elsewhere = new BlockPos(5, 65, 5);
            // Placing that item elsewhere restores the same stored amount.
            assertEquals(InteractionResult.SUCCESS, scene.place(scene.player, dropped, elsewhere, Direction.NORTH));
            assertEquals(stored, scene.<PowerNodeBlockEntity>entity(elsewhere).energy().stored());

            // A charge the item cannot hold is refused without placing anything.
            ItemStack forged = new ItemStack(Powerworks.BATTERY);
            forged.set(DataComponents.CUSTOM_DATA, CustomData.of(tooMuch()));
            // A stored value of capacity + 1 is refused with FAIL, the spot stays air and
            // battery_invalid is the only message key.
            assertEquals(InteractionResult.FAIL, scene.place(scene.player, forged, BATTERY, Direction.NORTH));
            assertTrue(scene.state(BATTERY).isAir());
            assertEquals(List.of("message.powerworks.battery_invalid"), Scene.keys(scene.player));
        }
    }

    private static CompoundTag tooMuch() {
        // Nests a version and a stored value one past capacity under BatteryItemData.KEY, the
        // layout BatteryItemData.read takes from the item's custom data.
        CompoundTag data = new CompoundTag();
        data.putInt("version", BatteryItemData.VERSION);
        data.putLong("stored", BATTERY_CAPACITY + 1);
        CompoundTag root = new CompoundTag();
        root.put(BatteryItemData.KEY, data);
        return root;
    }

    private static int output(Scene scene, BlockPos comparator) {
        return ((ComparatorBlock) Blocks.COMPARATOR).getOutputSignal(scene.level, comparator, scene.state(comparator));
    }
}
