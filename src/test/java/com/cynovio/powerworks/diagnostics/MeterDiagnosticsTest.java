/*
 * Drives the energy meter's diagnostics view through a Scene with an attached client. Using the
 * meter on a device opens MeterDiagnosticsMenu on the server and MeterDiagnosticsScreen on the
 * client, whose menu carries a MeterDiagnosticsSnapshot. The helpers clear the player's messages,
 * use the meter, tick the client and pull out the shown snapshot or one labelled reading. The
 * tests check the twenty-tick refresh and each refusal: no client, a crusher without its motor,
 * another player, too great a distance, and the device being destroyed.
 */
package com.cynovio.powerworks.diagnostics;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.client.MeterDiagnosticsScreen;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MeterDiagnosticsTest {
    private static final BlockPos SOLAR = new BlockPos(0, 65, 0);
    private static final BlockPos BATTERY = new BlockPos(2, 65, 0);

    /**
     * Messages are cleared first so that Scene.keys afterwards holds only the replies to this use.
     */
    private static void meter(Scene scene, ServerPlayer player, BlockPos pos) {
        player.clearMessages();
        scene.use(player, pos, Direction.UP, new ItemStack(Powerworks.ENERGY_METER), false);
    }

    /**
     * Ticking the client first lets it process what the server sent; the assertion fails unless
     * the meter screen is the open screen.
     */
    private static MeterDiagnosticsSnapshot shown(Minecraft client) {
        client.tick();
        return assertInstanceOf(MeterDiagnosticsScreen.class, client.gui.screen()).getMenu().snapshot();
    }

    /**
     * Labels are matched by their full key under gui.powerworks.meter.; orElseThrow fails the test
     * when the reading is absent.
     */
    private static long reading(MeterDiagnosticsSnapshot snapshot, String label) {
        return snapshot.readings().stream().filter(r -> r.labelKey().equals("gui.powerworks.meter." + label))
                .findFirst().orElseThrow().value();
    }

    @Test
    void meterOnADeviceOpensDiagnosticsRefreshedEveryTwentyTicks() {
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.SOLAR_PANEL, SOLAR);
            scene.place(Powerworks.LV_CABLE, SOLAR.east());
            scene.place(Powerworks.BATTERY, BATTERY);
            Minecraft client = scene.client(scene.player);
            scene.tick(5);
            // Five ticks of solar charging come first, so the battery is charging when the meter
            // opens.
            meter(scene, scene.player, BATTERY);
            assertInstanceOf(MeterDiagnosticsMenu.class, scene.player.containerMenu);
            MeterDiagnosticsSnapshot first = shown(client);
            assertEquals("block.powerworks.battery", first.blockKey());
            assertEquals(List.of(BATTERY.getX(), BATTERY.getY(), BATTERY.getZ()), List.of(first.x(), first.y(), first.z()));
            PowerNodeBlockEntity battery = scene.entity(BATTERY);
            assertEquals(battery.energy().stored(), reading(first, "charge"));
            assertTrue(reading(first, "charging") > 0);

            // Nineteen more ticks keep the very same snapshot object; the twentieth brings a new
            // one stamped exactly 20 server ticks later, with a higher charge.
            scene.tick(19);
            assertSame(first, shown(client));
            scene.tick(1);
            MeterDiagnosticsSnapshot next = shown(client);
            assertEquals(first.serverTick() + 20, next.serverTick());
            assertEquals(battery.energy().stored(), reading(next, "charge"));
            assertTrue(reading(next, "charge") > reading(first, "charge"));
        }
    }

    @Test
    void diagnosticsNeedViewNearnessAClientAndALiveAnchorAndCloseWhenTheDeviceGoes() {
        try (Scene scene = new Scene()) {
            ServerPlayer bob = scene.player("Bob");
            scene.place(Powerworks.BATTERY, BATTERY);
            BlockPos motor = new BlockPos(-3, 65, 2), crusher = motor.east();
            scene.place(scene.player, Powerworks.CRUSHER, crusher, Direction.EAST);

            // No client is attached yet, so the server answers with client_required instead of
            // opening the menu.
            meter(scene, scene.player, BATTERY);
            assertEquals(List.of("gui.powerworks.meter.client_required"), Scene.keys(scene.player));
            Minecraft client = scene.client(scene.player);
            // The crusher has no motor yet and is refused.
            meter(scene, scene.player, crusher);
            assertEquals(List.of("message.powerworks.access_denied"), Scene.keys(scene.player), "a crusher without its motor");
            // The motor goes one block west of the crusher, facing east into it; after that the
            // crusher's snapshot carries a motor_demand reading.
            scene.place(scene.player, Powerworks.ELECTRIC_MOTOR, motor, Direction.EAST);
            meter(scene, scene.player, crusher);
            MeterDiagnosticsSnapshot driven = shown(client);
            assertEquals("block.powerworks.crusher", driven.blockKey());
            assertTrue(driven.readings().stream().anyMatch(r -> r.labelKey().equals("gui.powerworks.meter.motor_demand")));

            client = scene.client(bob);
            // The second player, with a client of his own, is refused and keeps his inventory
            // menu.
            meter(scene, bob, BATTERY);
            assertEquals(List.of("message.powerworks.access_denied"), Scene.keys(bob));
            assertInstanceOf(InventoryMenu.class, bob.containerMenu);
            client = scene.client(scene.player);
            // x = 11.5 puts the player 9.5 blocks east of the battery's corner, past the 8-block
            // limit named in the assertion message.
            scene.player.setPos(BATTERY.getX() + 9.5, 65, 0.5);
            meter(scene, scene.player, BATTERY);
            assertEquals(List.of("message.powerworks.access_denied"), Scene.keys(scene.player), "beyond 8 blocks");

            // Back within reach of the battery, the meter opens again.
            scene.player.setPos(0.5, 65, -2.5);
            meter(scene, scene.player, BATTERY);
            assertNotNull(shown(client));
            // Destroying the battery closes the view: after one server tick and one client tick
            // the player is back on the inventory menu and no screen is shown.
            scene.destroy(scene.player, BATTERY);
            scene.tick(1);
            client.tick();
            assertInstanceOf(InventoryMenu.class, scene.player.containerMenu);
            assertNull(client.gui.screen());
        }
    }
}
