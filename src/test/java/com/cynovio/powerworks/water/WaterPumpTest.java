/*
 * Tests the water pump block. Covered are placing it from an item that carries stored water,
 * switching it on and off, and trading buckets with its 16,000 ml store. Also covered are its
 * menu, pumping the source in front with energy from a battery at its back, what drops when it
 * breaks, and refusing pump and tank items with malformed water data. PUMP is shared with the hose
 * and drainage tests, which place pools, hoses and batteries relative to it.
 */
package com.cynovio.powerworks.water;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ServerboundPickItemFromBlockPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WaterPumpTest {
    // A north-facing pump: it draws from the block in front (north) and takes power at its back (south).
    static final BlockPos PUMP = new BlockPos(0, 65, 0);

    static ItemStack pumpWith(int ml) {
        ItemStack stack = new ItemStack(Powerworks.WATER_PUMP);
        // The water goes into the stack's item data; placing the stack moves it into the block
        // entity.
        WaterPumpItemData.write(stack, ml);
        return stack;
    }

    @Test
    void placedPumpTakesTheItemsWaterAndTheBlockTogglesTradesBucketsAndOpensItsMenu() {
        try (Scene scene = new Scene()) {
            ItemStack held = pumpWith(15_000);
            scene.place(scene.player, held, PUMP, Direction.NORTH);
            WaterPumpBlockEntity pump = scene.entity(PUMP);
            assertEquals(Direction.NORTH, scene.state(PUMP).getValue(WaterPumpBlock.FACING));
            assertEquals(15_000, pump.waterMl());
            // Once placed, the held stack keeps no water data.
            assertFalse(WaterPumpItemData.read(held).present());

            // A plain use toggles the switch, and a newly placed pump starts enabled, so this
            // first use turns it off.
            scene.use(PUMP, false);
            assertFalse(scene.state(PUMP).getValue(WaterPumpBlock.ENABLED));
            scene.use(PUMP, false);
            assertTrue(scene.state(PUMP).getValue(WaterPumpBlock.ENABLED));

            // The store takes whole buckets up to 16,000 ml.
            scene.use(scene.player, PUMP, Direction.UP, new ItemStack(Items.WATER_BUCKET), false);
            assertEquals(16_000, pump.waterMl());
            assertTrue(scene.player.getMainHandItem().is(Items.BUCKET));
            // At 16,000 ml a second bucket is refused and stays full in the hand, with the
            // pump_full message.
            scene.use(scene.player, PUMP, Direction.UP, new ItemStack(Items.WATER_BUCKET), false);
            assertEquals(16_000, pump.waterMl());
            // A sneaking use with an empty bucket takes one bucket out: 16,000 - 1,000.
            scene.use(scene.player, PUMP, Direction.UP, new ItemStack(Items.BUCKET), true);
            assertEquals(15_000, pump.waterMl());
            assertTrue(scene.player.getMainHandItem().is(Items.WATER_BUCKET));
            // Of the bucket trades, only the refusal sent a message.
            assertEquals(List.of("message.powerworks.water_pump_disabled", "message.powerworks.water_pump_enabled",
                    "message.powerworks.water_pump_full"), Scene.keys(scene.player));

            // A sneaking use here opens the pump's menu, which shows the same store and neither an
            // inlet hose nor an area.
            scene.use(PUMP, true);
            WaterPumpMenu menu = assertInstanceOf(WaterPumpMenu.class, scene.player.containerMenu);
            assertEquals(15_000, menu.waterMl());
            assertFalse(menu.hasInletHose() || menu.hasArea());
        }
    }

    @Test
    void poweredPumpDrawsTheSourceInFrontForEightEnergyPerBucket() {
        try (Scene scene = new Scene()) {
            scene.level.setBlock(PUMP.north(), Blocks.WATER.defaultBlockState(), 3);
            scene.place(Powerworks.WATER_PUMP, PUMP);
            PowerNodeBlockEntity battery = scene.battery(PUMP.south(), 1000);
            WaterPumpBlockEntity pump = scene.entity(PUMP);
            // One tick is enough for the first pulse: it takes the source, stores 1000 ml, pays
            // one ENERGY_PER_BUCKET and sets RUNNING.
            scene.tick(1);
            assertEquals(1000, pump.waterMl());
            assertTrue(scene.state(PUMP.north()).isAir());
            assertEquals(1000 - WaterPumpBlockEntity.ENERGY_PER_BUCKET, battery.energy().stored());
            assertTrue(scene.state(PUMP).getValue(WaterPumpBlock.RUNNING));
            // The next pulse, 20 ticks on, finds no source and pays nothing.
            scene.tick(20);
            assertEquals(WaterPumpBlockEntity.Status.NO_SOURCE, pump.status());
            assertFalse(scene.state(PUMP).getValue(WaterPumpBlock.RUNNING));
            // The status is NO_SOURCE, and the battery still holds 1000 - ENERGY_PER_BUCKET, so
            // the pulse with nothing to draw paid nothing.
            assertEquals(1000 - WaterPumpBlockEntity.ENERGY_PER_BUCKET, battery.energy().stored());
        }
    }

    @Test
    void brokenPumpDropsItsWaterAndPaidHosesWhilePickBlockGivesAPlainPump() {
        try (Scene scene = new Scene()) {
            scene.place(scene.player, pumpWith(3000), PUMP, Direction.NORTH);
            scene.player.setGameMode(GameType.CREATIVE);
            scene.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Pick-block with data included still gives a pump item with no water data.
            scene.player.connection.handlePacket(new ServerboundPickItemFromBlockPacket(PUMP, true));
            ItemStack picked = scene.player.getMainHandItem();
            assertTrue(picked.is(Powerworks.WATER_PUMP.asItem()));
            assertFalse(WaterPumpItemData.read(picked).present());

            scene.player.setGameMode(GameType.SURVIVAL);
            // The use puts the fresh hose stack in the main hand, so the next click reuses
            // whatever remains there.
            scene.use(scene.player, PUMP, Direction.EAST, new ItemStack(Powerworks.WATER_HOSE), false);
            scene.use(scene.player, new BlockPos(2, 64, 0), Direction.UP, scene.player.getMainHandItem(), false);
            scene.destroy(scene.player, PUMP);
            List<ItemStack> drops = scene.level.getEntitiesOfClass(ItemEntity.class, new AABB(PUMP).inflate(2))
                    .stream().map(ItemEntity::getItem).toList();
            // Breaking drops two items in this order: the pump item with its 3000 ml, then the one
            // hose paid for the outlet connection.
            assertEquals(2, drops.size());
            assertEquals(3000, WaterPumpItemData.read(drops.get(0)).volumeMl());
            assertTrue(drops.get(1).is(Powerworks.WATER_HOSE));
        }
    }

    @Test
    void pumpWithoutPowerOrSwitchedOffLeavesTheSource() {
        try (Scene scene = new Scene()) {
            scene.level.setBlock(PUMP.north(), Blocks.WATER.defaultBlockState(), 3);
            scene.place(Powerworks.WATER_PUMP, PUMP);
            WaterPumpBlockEntity pump = scene.entity(PUMP);
            // With no battery, the pump reports NO_POWER after 45 ticks and does not run.
            scene.tick(45);
            assertEquals(WaterPumpBlockEntity.Status.NO_POWER, pump.status());
            assertFalse(scene.state(PUMP).getValue(WaterPumpBlock.RUNNING));

            // The use switches the pump off before power arrives, so the later battery is never
            // drawn on and the source stays.
            scene.use(PUMP, false);
            PowerNodeBlockEntity battery = scene.battery(PUMP.south(), 1000);
            scene.tick(45);
            assertEquals(WaterPumpBlockEntity.Status.DISABLED, pump.status());
            assertEquals(1000, battery.energy().stored());
            assertEquals(0, pump.waterMl());
            assertTrue(scene.state(PUMP.north()).is(Blocks.WATER));
        }
    }

    @Test
    void itemsWithInvalidStoredWaterAreNotPlaced() {
        try (Scene scene = new Scene()) {
            // Four refusals follow. The first holds 1500 ml, not a whole number of 1000 ml
            // buckets. The second is version 2 with an even 1000. The third holds 65,000, over the
            // tank's 64,000. The fourth is an otherwise plain version 1 with one extra key. Each
            // sends its item's invalid message.
            assertRefused(scene, Powerworks.WATER_PUMP.asItem(), WaterPumpItemData.KEY, 1, 1500, false);
            assertRefused(scene, Powerworks.WATER_PUMP.asItem(), WaterPumpItemData.KEY, 2, 1000, false);
            assertRefused(scene, Powerworks.WATER_TANK.asItem(), WaterTankItemData.KEY, 1, 65_000, false);
            assertRefused(scene, Powerworks.WATER_TANK.asItem(), WaterTankItemData.KEY, 1, 1000, true);
            assertEquals(List.of("message.powerworks.water_pump_invalid", "message.powerworks.water_pump_invalid",
                    "message.powerworks.water_tank_invalid", "message.powerworks.water_tank_invalid"), Scene.keys(scene.player));
        }
    }

    /**
     * Builds the custom data by hand as {key: {version, volume_ml, optional extra}} and tries to
     * place it at PUMP facing north.
     */
    private static void assertRefused(Scene scene, Item item, String key, int version, int ml, boolean extraKey) {
        CompoundTag water = new CompoundTag();
        water.putInt("version", version);
        water.putInt("volume_ml", ml);
        if (extraKey) water.putInt("extra", 0);
        CompoundTag root = new CompoundTag();
        root.put(key, water);
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        // Placement must return InteractionResult.Fail, leave air at PUMP so the next call can
        // reuse the spot, and leave the single item unused.
        assertInstanceOf(InteractionResult.Fail.class, scene.place(scene.player, stack, PUMP, Direction.NORTH));
        assertTrue(scene.state(PUMP).isAir());
        assertEquals(1, stack.getCount());
    }
}
