/*
 * Runs combustion generators in a Scene. A coal generator on an LV cable feeds a battery; it takes
 * fuel through its menu or from hoppers, is switched by plain use and runs in AUTO backup mode
 * against the battery's charge. A fuel generator burns diesel poured from a can. Most tests start
 * from coalLine, which lays out generator, cable and battery along x, and then feed, which puts
 * fuel in the player's inventory, opens the menu by sneak-use and shift-clicks the fuel in.
 * Assertions read slots, status keys, block state, stored energy, menu fields, chat keys and,
 * through smoke, client particles.
 */
package com.cynovio.powerworks.generation;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.testing.Scene;
import dev.rosenvik.pumpsandpistons.FuelType;
import dev.rosenvik.pumpsandpistons.PumpsAndPistons;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CombustionGeneratorTest {
    private static final BlockPos GENERATOR = new BlockPos(0, 65, 0);
    private static final BlockPos CABLE = new BlockPos(1, 65, 0);
    private static final BlockPos BATTERY = new BlockPos(2, 65, 0);

    @Test
    void coalFromTheMenuChargesTheBatteryWhileLitAndUseTogglesIt() {
        try (Scene scene = new Scene()) {
            CombustionGeneratorBlockEntity generator = coalLine(scene, 0);
            PowerNodeBlockEntity battery = scene.entity(BATTERY);
            feed(scene, new ItemStack(Items.COAL, 2));
            scene.tick(20);
            // One coal went into the residual, the other waits; 32 per tick reaches the battery.
            assertEquals(1, generator.getItem(0).getCount());
            assertEquals("running", generator.statusKey());
            assertTrue(scene.state(GENERATOR).getValue(CombustionGeneratorBlock.LIT));
            long charged = battery.energy().stored();
            // The bound asks for 30 a tick over 19 of the 20 ticks, which is 570, rather than the
            // full 32 × 20.
            assertTrue(charged >= 19 * 30, "battery " + charged);
            // Exactly one distinct smoke position appears while the generator is lit.
            assertEquals(List.of(new Vec3(0.6875, 66.05, 0.3125)), smoke(scene));

            // feed left the generator's menu open; it is closed before the plain use.
            scene.player.closeContainer();
            // A plain use switches the generator off.
            scene.use(GENERATOR, false);
            scene.tick(10);
            assertEquals("message.powerworks.generator_disabled", Scene.lastKey(scene.player));
            assertFalse(scene.state(GENERATOR).getValue(CombustionGeneratorBlock.ENABLED));
            assertFalse(scene.state(GENERATOR).getValue(CombustionGeneratorBlock.LIT));
            assertEquals("disabled", generator.statusKey());
            // While disabled, the battery gains nothing.
            assertEquals(charged, battery.energy().stored());
            assertEquals(List.of(), smoke(scene));

            // The second use switches it back on, and charging resumes from the fuel still inside.
            scene.use(GENERATOR, false);
            scene.tick(5);
            assertEquals("message.powerworks.generator_enabled", Scene.lastKey(scene.player));
            assertTrue(battery.energy().stored() > charged);
        }
    }

    @Test
    void hoppersFeedCoalCharcoalAndCoalBlocksButNeverThroughTheBack() {
        try (Scene scene = new Scene()) {
            CombustionGeneratorBlockEntity generator = coalLine(scene, 0);
            // The generator faces south (the player looked north), so its back is the north face.
            scene.sneaking(() -> scene.place(scene.player, Blocks.HOPPER, GENERATOR.above(), Direction.NORTH));
            HopperBlockEntity top = scene.entity(GENERATOR.above());
            top.setItem(0, new ItemStack(Items.COBBLESTONE, 1));
            top.setItem(1, new ItemStack(Items.CHARCOAL, 1));
            top.setItem(2, new ItemStack(Items.COAL_BLOCK, 1));
            // Sneak-using a hopper on the generator's north face places the second hopper against
            // its back.
            scene.use(scene.player, GENERATOR, Direction.NORTH, new ItemStack(Blocks.HOPPER), true);
            HopperBlockEntity back = scene.entity(GENERATOR.north());
            back.setItem(0, new ItemStack(Items.COAL, 1));
            scene.tick(40);
            // Cobblestone is not fuel and stays in the top hopper, while the charcoal and the coal
            // block are pulled in.
            assertEquals(Items.COBBLESTONE, top.getItem(0).getItem());
            assertTrue(top.getItem(1).isEmpty() && top.getItem(2).isEmpty());
            // The hopper at the back keeps its coal.
            assertEquals(1, back.getItem(0).getCount());
            assertEquals("running", generator.statusKey());
            // The charcoal went into the burn at once; the coal block waits in the emptied slot.
            assertEquals(Items.COAL_BLOCK, generator.getItem(0).getItem());
            assertTrue(generator.getItem(1).isEmpty());
        }
    }

    @Test
    void autoBackupRunsFromTheLowThresholdUntilTheHighOneOnARealBattery() {
        try (Scene scene = new Scene()) {
            // 39,322 of 65,536 is 60%.
            CombustionGeneratorBlockEntity generator = coalLine(scene, 39_322);
            PowerNodeBlockEntity battery = scene.entity(BATTERY);
            CoalGeneratorMenu menu = feed(scene, new ItemStack(Items.COAL, 4));
            assertTrue(menu.canManage());
            // Button 0 switches the menu to AUTO mode.
            scene.button(0);
            scene.tick(5);
            // 60% is above the low threshold of 20%: the generator stands by and the battery stays put.
            assertEquals(CoalBackupControl.Mode.AUTO, menu.mode());
            assertEquals(CoalBackupControl.Status.STANDBY, menu.status());
            assertEquals(60, menu.batteryPercent());
            assertTrue(menu.hasBattery());
            assertEquals(BATTERY, menu.batteryPos());
            assertEquals(39_322, battery.energy().stored());
            assertEquals("backup_standby", generator.statusKey());

            // Each press of button 2 raises the low threshold by 5: 20 + 9 × 5 = 65, now above the
            // 60% charge.
            for (int i = 0; i < 9; i++) scene.button(2);
            assertEquals(65, menu.lowPercent());
            scene.tick(5);
            assertEquals(CoalBackupControl.Status.ACTIVE, menu.status());
            assertTrue(battery.energy().stored() > 39_322);

            scene.tick(600);
            // Generation holds until the battery reaches 80% (52,429 of 65,536), then stops.
            assertEquals(CoalBackupControl.Status.STANDBY, menu.status());
            long stopped = battery.energy().stored();
            assertTrue(stopped >= 52_429 && stopped < 52_429 + 64, "stored " + stopped);
            // Twenty more ticks in standby leave the charge exactly where it stopped.
            scene.tick(20);
            assertEquals(stopped, battery.energy().stored());
        }
    }

    @Test
    void backupButtonsRejectThresholdsOutOfOrderAndReportBatteryTrouble() {
        try (Scene scene = new Scene()) {
            CombustionGeneratorBlockEntity generator = coalLine(scene, 0);
            CoalGeneratorMenu menu = feed(scene, new ItemStack(Items.COAL, 1));
            // Button 0 turns on AUTO. Button 1 lowers the low threshold by 5, so four presses take
            // it from 20 to 0 and a fifth leaves it at 0.
            scene.button(0);
            for (int i = 0; i < 4; i++) scene.button(1);
            assertEquals(0, menu.lowPercent());
            scene.button(1);
            assertEquals(0, menu.lowPercent());
            // Button 3 lowers the high threshold by 5 a press, reaching 5 after fifteen presses
            // from 80. The remaining presses are refused, which keeps the high threshold above the
            // low one of 0.
            for (int i = 0; i < 20; i++) scene.button(3);
            assertEquals(new CoalBackupControl.Config(CoalBackupControl.Mode.AUTO, 0, 5), generator.backupConfig());

            // A second battery on the line makes the choice ambiguous; none at all leaves it missing.
            scene.place(Powerworks.LV_CABLE, CABLE.south());
            scene.place(Powerworks.BATTERY, CABLE.south(2));
            scene.tick(2);
            assertEquals(CoalBackupControl.Status.AMBIGUOUS, menu.status());
            assertEquals("backup_ambiguous", generator.statusKey());
            // Removing the second battery and then the first leaves no battery on the line.
            scene.destroy(scene.player, CABLE.south(2));
            scene.destroy(scene.player, BATTERY);
            scene.tick(2);
            assertEquals(CoalBackupControl.Status.MISSING, menu.status());
            assertFalse(scene.state(GENERATOR).getValue(CombustionGeneratorBlock.LIT));
        }
    }

    @Test
    void fuelGeneratorBurnsCanDieselIntoTheBatteryAndShowsItsMeter() {
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.FUEL_GENERATOR, GENERATOR);
            scene.place(Powerworks.LV_CABLE, CABLE);
            scene.place(Powerworks.BATTERY, BATTERY);
            CombustionGeneratorBlockEntity generator = scene.entity(GENERATOR);
            PowerNodeBlockEntity battery = scene.entity(BATTERY);
            // The whole 1,000 ml can fits into the tank.
            scene.use(scene.player, GENERATOR, Direction.UP, PumpsAndPistons.canFor(FuelType.DIESEL, 1_000), false);
            assertEquals(LiquidFuel.DIESEL, generator.liquidFuel());
            assertEquals(1_000, generator.liquidAmount());
            scene.tick(30);
            // The LV cable carries 32 a tick; diesel gives 12 per millilitre.
            assertEquals("running", generator.statusKey());
            long charged = battery.energy().stored();
            // 870 is 30 a tick over 29 of the 30 ticks.
            assertTrue(charged >= 29 * 30, "battery " + charged);
            // Energy from the burned diesel, at 12 per ml, must cover everything the battery
            // received. It may exceed 30 ticks of the cable's 32 (960) by less than one
            // millilitre's 12.
            long burned = (1_000 - generator.liquidAmount()) * 12L;
            assertTrue(burned >= charged && burned < 30 * 32 + 12, "burned " + burned);

            scene.player.clearMessages();
            scene.use(GENERATOR, true);
            Component meter = scene.player.getSystemMessages().getLast();
            assertEquals("message.powerworks.liquid_status", Scene.key(meter));
            // The message arguments are, in order, the status, the fuel name, the current amount
            // and the tank capacity.
            Object[] args = Scene.args(meter);
            assertEquals("status.powerworks.generator.running", Scene.key((Component) args[0]));
            assertEquals("fuel.powerworks.diesel", Scene.key((Component) args[1]));
            assertEquals(generator.liquidAmount(), args[2]);
            assertEquals(CombustionGeneratorBlockEntity.LIQUID_CAPACITY, args[3]);
            // Sneak-use shows the meter instead of a menu.
            assertSame(scene.player.inventoryMenu, scene.player.containerMenu);
        }
    }

    /** Generator, cable and battery (charged to {@code stored}) in a row, placed by Alex looking north. */
    private static CombustionGeneratorBlockEntity coalLine(Scene scene, long stored) {
        scene.place(Powerworks.COAL_GENERATOR, GENERATOR);
        scene.place(Powerworks.LV_CABLE, CABLE);
        // scene.battery places the battery already charged with stored energy.
        scene.battery(BATTERY, stored);
        return scene.entity(GENERATOR);
    }

    /** Sneak-use opens the generator's menu; the stack is shift-clicked in from the player's inventory. */
    private static CoalGeneratorMenu feed(Scene scene, ItemStack fuel) {
        // Slot 9 is the first main-inventory slot after the nine hotbar slots.
        scene.player.getInventory().setItem(9, fuel);
        scene.use(GENERATOR, true);
        scene.shiftClick(5);
        // The cast fails unless the sneak-use left a CoalGeneratorMenu open.
        return (CoalGeneratorMenu) scene.player.containerMenu;
    }

    /** Smoke the generator gives off in fifty client animation ticks, as the client level calls them. */
    private static List<Vec3> smoke(Scene scene) {
        List<Vec3> smoke = new ArrayList<>();
        // The anonymous client level records each distinct smoke position and ignores other
        // particles; Vec3 equality keeps repeated positions out.
        ClientLevel client = new ClientLevel(Minecraft.getInstance(), scene.level) {
            @Override
            public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
                if (particle == ParticleTypes.SMOKE && !smoke.contains(new Vec3(x, y, z))) smoke.add(new Vec3(x, y, z));
            }
        };
        // A fixed seed makes the random draws, and so the smoke positions, repeat from run to run.
        RandomSource random = RandomSource.create(1L);
        // Fifty animateTick calls are made against the current block state; an unlit generator
        // yields no smoke.
        for (int i = 0; i < 50; i++) scene.state(GENERATOR).getBlock().animateTick(scene.state(GENERATOR), client, GENERATOR, random);
        return smoke;
    }
}
