/*
 * Checks the energy meter readout by sneak-using blocks with empty hands and reading the message
 * keys sent to the player. Every readout starts with the meter line, and panels, transformers and
 * wind bases add a second line of their own kind. The battery's meter arguments are compared with
 * its live stored energy, capacity and transferred amount, and with the game time.
 */
package com.cynovio.powerworks.block;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

class MeterReadoutTest {
    private static final BlockPos PANEL = new BlockPos(0, 65, 0);

    @Test
    void sneakUseWithEmptyHandsPrintsTheMeterWithTheLinesOfTheNodesKind() {
        try (Scene scene = new Scene()) {
            BlockPos battery = PANEL.east(), stepUp = PANEL.south(3), windBase = PANEL.east(4);
            scene.place(Powerworks.SOLAR_PANEL, PANEL);
            scene.place(Powerworks.BATTERY, battery);
            scene.place(scene.player, Powerworks.STEP_UP_TRANSFORMER, stepUp, Direction.EAST);
            scene.place(Powerworks.WIND_TURBINE_BASE, windBase);
            scene.tick(2);
            ServerPlayer alex = scene.player;

            PowerNodeBlockEntity node = scene.entity(battery);
            assertEquals(List.of("message.powerworks.meter"), scene.sneakUse(alex, battery));
            // The first argument is skipped; the rest are compared in order, starting with the
            // tier name.
            Object[] args = Scene.args(alex.getMessages().getFirst().text());
            assertEquals(List.of("LV", node.energy().stored(), node.energy().capacity(), 0L, 0L, node.metrics().transferred(),
                    0L, scene.level.getGameTime()), Arrays.asList(args).subList(1, args.length));

            assertEquals(List.of("message.powerworks.meter", "message.powerworks.solar_conditions"), scene.sneakUse(alex, PANEL));
            assertEquals(List.of("message.powerworks.meter", "message.powerworks.transformer_flow"), scene.sneakUse(alex, stepUp));
            // The step-up faces east, and its flow line names its direction as LV to HV.
            assertEquals("LV -> HV", Scene.args(alex.getMessages().getFirst().text())[1]);
            assertEquals(List.of("message.powerworks.meter", "message.powerworks.wind_status"), scene.sneakUse(alex, windBase));
            // The wind line's first argument is a component whose key is built from the turbine's
            // current status, lower-cased with the root locale.
            Object status = Scene.args(alex.getMessages().get(1).text())[0];
            assertEquals("status.powerworks.wind." + scene.<PowerNodeBlockEntity>entity(windBase).windStatus().toLowerCase(Locale.ROOT),
                    Scene.key((Component) status));

            // A plain use, a held item or a meter in the other hand prints nothing.
            alex.clearMessages();
            scene.use(battery, false);
            // A sneak-use with an LV cable in hand does not count as empty-handed.
            scene.use(alex, battery, Direction.UP, new ItemStack(Powerworks.LV_CABLE), true);
            alex.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Powerworks.ENERGY_METER));
            scene.use(battery, true);
            assertTrue(alex.getMessages().stream().noneMatch(message -> Scene.key(message.text()).equals("message.powerworks.meter")));
        }
    }
}
