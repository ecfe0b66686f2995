/*
 * Tests the machine screens. Each case opens a block's menu on the server through scene.use, then
 * runs one tick so the menu reaches the client. It then checks the screen's class, the text drawn,
 * and what clicking a button by its label does. A button press goes to the server and shows up,
 * after one more tick, as block entity state or as new text on the screen. Other cases cover the
 * coal generator's backup threshold buttons and a player who may only view a battery bank.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.bank.BatteryBankBlockEntity;
import com.cynovio.powerworks.block.CircuitBreakerBlockEntity;
import com.cynovio.powerworks.block.EnergySwitchBlockEntity;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.energy.RedstoneSwitchMode;
import com.cynovio.powerworks.generation.CoalBackupControl;
import com.cynovio.powerworks.generation.CombustionGeneratorBlockEntity;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static com.cynovio.powerworks.client.ClientPlay.*;
import static org.junit.jupiter.api.Assertions.*;

class MachineScreensTest {
    @Test
    void controlScreensOpenForTheirMenusAndTheirButtonsReachTheServer() {
        try (Scene scene = new Scene()) {
            Minecraft client = scene.client(scene.player);
            BlockPos controller = new BlockPos(0, 65, 0);
            scene.place(Powerworks.BATTERY_BANK_CONTROLLER, controller);
            // scene.entity returns the block entity at that position, typed by the variable it is
            // assigned to.
            BatteryBankBlockEntity bank = scene.entity(controller);
            // One battery in the bank's first slot gives the count of 1 out of 8.
            scene.place(Powerworks.BATTERY, bank.slotPosition(0));
            scene.use(controller, true);
            run(scene, client, 1);
            assertInstanceOf(BatteryBankScreen.class, client.gui.screen());
            assertTrue(drawn(client).contains("Batteries: 1 / 8"));
            // Detach empties the bank to 0 / 8; Rebuild brings it back to 1 / 8 because the
            // battery still stands in its slot.
            assertTrue(click(client, "Detach"));
            run(scene, client, 1);
            assertTrue(drawn(client).contains("Batteries: 0 / 8"));
            assertTrue(click(client, "Rebuild"));
            run(scene, client, 1);
            assertTrue(drawn(client).contains("Batteries: 1 / 8"));
            // Each screen is closed before the next block is used, so every use opens a fresh
            // menu.
            client.gui.screen().onClose();

            BlockPos generator = new BlockPos(-3, 65, 2);
            scene.place(Powerworks.COAL_GENERATOR, generator);
            scene.use(generator, true);
            run(scene, client, 1);
            assertInstanceOf(CoalGeneratorScreen.class, client.gui.screen());
            // The mode button shows the current mode; one click moves manual to AUTO, which the
            // screen then shows as battery backup.
            assertTrue(click(client, "Mode: manual"));
            run(scene, client, 1);
            assertEquals(CoalBackupControl.Mode.AUTO, ((CombustionGeneratorBlockEntity) scene.entity(generator)).backupConfig().mode());
            assertTrue(drawn(client).contains("Mode: battery backup"));
            client.gui.screen().onClose();

            BlockPos lever = new BlockPos(3, 65, 2);
            scene.place(Powerworks.LV_SWITCH, lever);
            scene.use(lever, true);
            run(scene, client, 1);
            assertInstanceOf(EnergySwitchScreen.class, client.gui.screen());
            // The chosen mode's button turns off afterwards, so the same mode cannot be sent
            // twice.
            assertTrue(click(client, "On with redstone"));
            run(scene, client, 1);
            assertEquals(RedstoneSwitchMode.ON_SIGNAL, ((EnergySwitchBlockEntity) scene.entity(lever)).controlMode());
            assertFalse(widget(client, "On with redstone").active);
            // Close also ends the server menu, which leaves the player on the inventory menu.
            assertTrue(click(client, "Close"));
            assertSame(scene.player.inventoryMenu, scene.player.containerMenu);

            BlockPos breaker = new BlockPos(5, 65, 2);
            scene.place(Powerworks.LV_BREAKER, breaker);
            scene.use(breaker, true);
            run(scene, client, 1);
            assertInstanceOf(CircuitBreakerScreen.class, client.gui.screen());
            // Rating buttons are labelled by value, and the one in force gets a check mark prefix.
            assertTrue(click(client, "24"));
            run(scene, client, 1);
            assertEquals(24, ((CircuitBreakerBlockEntity) scene.entity(breaker)).rating());
            assertEquals("✓ 24", widget(client, "24").getMessage().getString());
        }
    }

    @Test
    void machineWaterAndMeterScreensShowWhatTheServerSends() {
        try (Scene scene = new Scene()) {
            Minecraft client = scene.client(scene.player);
            BlockPos crusher = new BlockPos(4, 65, 0);
            BlockPos furnace = new BlockPos(6, 65, 0);
            scene.place(Powerworks.CRUSHER, crusher);
            scene.place(Powerworks.ELECTRIC_FURNACE, furnace);
            scene.use(crusher, false);
            run(scene, client, 1);
            assertInstanceOf(CrusherScreen.class, client.gui.screen());
            assertTrue(drawn(client).contains("Idle"));
            client.gui.screen().onClose();
            scene.use(furnace, true);
            run(scene, client, 1);
            assertInstanceOf(ElectricFurnaceScreen.class, client.gui.screen());
            client.gui.screen().onClose();

            BlockPos tank = new BlockPos(0, 65, 0);
            BlockPos pump = new BlockPos(2, 65, 0);
            scene.place(Powerworks.WATER_TANK, tank);
            scene.place(Powerworks.WATER_PUMP, pump);
            // One water bucket goes into the tank before it is opened, hence 1 / 64.
            scene.use(scene.player, tank, Direction.UP, new ItemStack(Items.WATER_BUCKET), false);
            scene.use(tank, true);
            run(scene, client, 1);
            assertInstanceOf(WaterTankScreen.class, client.gui.screen());
            assertTrue(drawn(client).contains("1 / 64 buckets"));
            client.gui.screen().onClose();
            scene.use(pump, true);
            run(scene, client, 1);
            assertInstanceOf(WaterPumpScreen.class, client.gui.screen());
            // The pump has no water near it, so its status reports no source.
            assertTrue(drawn(client).containsAll(List.of("0 / 16 buckets", "Status: No water source")));
            client.gui.screen().onClose();

            BlockPos battery = new BlockPos(-2, 65, 0);
            scene.place(Powerworks.BATTERY, battery);
            // Using the meter on a block opens the diagnostics screen instead of the block's own
            // menu.
            scene.use(scene.player, battery, Direction.UP, new ItemStack(Powerworks.ENERGY_METER), false);
            run(scene, client, 1);
            assertInstanceOf(MeterDiagnosticsScreen.class, client.gui.screen());
            assertTrue(drawn(client).contains("No sample yet"));
            // 21 more ticks let a sample arrive; the supplier prints the drawn text only if the
            // check fails.
            run(scene, client, 21);
            assertFalse(drawn(client).contains("No sample yet"), () -> drawn(client).toString());
            assertTrue(click(client, "Close"));
            assertSame(scene.player.inventoryMenu, scene.player.containerMenu);
        }
    }

    @Test
    void backupThresholdButtonsStepByFiveAndStopFivePointsApart() {
        try (Scene scene = new Scene()) {
            Minecraft client = scene.client(scene.player);
            BlockPos generator = new BlockPos(0, 65, 0);
            scene.place(Powerworks.COAL_GENERATOR, generator);
            scene.use(generator, true);
            run(scene, client, 1);
            // In manual mode the threshold buttons are off, so this click returns false until the
            // mode button switches to battery backup.
            assertFalse(click(client, "+"));
            click(client, "Mode");
            run(scene, client, 1);
            // Eleven presses, each sent and applied over one tick, walk the first + until it
            // stops.
            for (int press = 0; press < 11; press++) {
                assertTrue(click(client, "+"));
                run(scene, client, 1);
            }
            CoalBackupControl.Config config = ((CombustionGeneratorBlockEntity) scene.entity(generator)).backupConfig();
            assertEquals(75, config.lowPercent());
            assertEquals(80, config.highPercent());
            // Below, the filter takes the 14-wide step buttons in child order: low −, low +, high
            // −, high +. It counts on no other child having that width.
            assertTrue(drawn(client).containsAll(List.of("Low 75%", "High 80%")));
            // Low + and high − would close the gap: both are off; low − and high + stay on.
            assertEquals(List.of(true, false, false, true), client.gui.screen().children().stream()
                    .filter(child -> child instanceof Button button && button.getWidth() == 14)
                    .map(child -> ((Button) child).active).toList());
        }
    }

    @Test
    void playersWhoMayOnlyViewSeeTheBankButtonsOffAndCannotSendThem() {
        try (Scene scene = new Scene()) {
            BlockPos controller = new BlockPos(0, 65, 0);
            scene.place(Powerworks.BATTERY_BANK_CONTROLLER, controller);
            BatteryBankBlockEntity bank = scene.entity(controller);
            scene.place(Powerworks.BATTERY, bank.slotPosition(0));
            ServerPlayer blake = scene.player("Blake");
            // Access is granted per network, so the id comes from the controller's network
            // binding; a result above zero means the command worked.
            UUID network = ((PowerNodeBlockEntity) bank).networkBinding().network();
            assertTrue(scene.command(scene.player, "/powerworks_access grant " + network + " " + blake.getUUID() + " view") > 0);

            Minecraft client = scene.client(blake);
            // The second player opens the bank with an empty hand.
            scene.use(blake, controller, Direction.UP, ItemStack.EMPTY, true);
            run(scene, client, 1);
            assertInstanceOf(BatteryBankScreen.class, client.gui.screen());
            // With view access the button is drawn but inactive, clicking it returns false, and
            // after a tick the count is still 1 / 8.
            assertFalse(widget(client, "Detach").active);
            assertFalse(click(client, "Detach"));
            run(scene, client, 1);
            assertTrue(drawn(client).contains("Batteries: 1 / 8"));
        }
    }
}
