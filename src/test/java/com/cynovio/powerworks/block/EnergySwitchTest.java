/*
 * Drives an LV switch placed between a solar panel and a battery in a row running east. Whether
 * the switch conducts is judged by whether the battery gains energy over one tick. A plain use
 * toggles the switch, and a sneak-use opens its menu, where press sends the chosen redstone mode
 * as a button click. Because charges ticks the scene, each check also advances the world by one
 * tick.
 */
package com.cynovio.powerworks.block;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.energy.RedstoneSwitchMode;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EnergySwitchTest {
    private static final BlockPos PANEL = new BlockPos(0, 65, 0);
    private static final BlockPos SWITCH = PANEL.east();
    private static final BlockPos BATTERY = PANEL.east(2);

    @Test
    void useTogglesTheSwitchAndSneakUseOpensItsMenu() {
        try (Scene scene = new Scene()) {
            PowerNodeBlockEntity battery = build(scene);
            assertTrue(charges(scene, battery));

            // A plain use opens the switch, which cuts the battery off.
            scene.use(SWITCH, false);
            assertTrue(scene.state(SWITCH).getValue(EnergySwitchBlock.OPEN));
            assertFalse(charges(scene, battery));
            scene.use(SWITCH, false);
            assertFalse(scene.state(SWITCH).getValue(EnergySwitchBlock.OPEN));
            assertTrue(charges(scene, battery));
            // Each toggle sends one message to the player, in the order the toggles happened.
            assertEquals(List.of("message.powerworks.switch_open", "message.powerworks.switch_closed"), Scene.keys(scene.player));

            scene.use(SWITCH, true);
            EnergySwitchMenu menu = assertInstanceOf(EnergySwitchMenu.class, scene.player.containerMenu);
            assertTrue(menu.canManage());
            assertEquals(RedstoneSwitchMode.MANUAL.wireId(), menu.selectedMode());
            assertEquals(RedstoneSwitchMode.State.CONDUCTING, menu.gateState());
            // Opening the menu adds no message, so the count stays at the two from the toggles.
            assertEquals(2, Scene.keys(scene.player).size());
        }
    }

    @Test
    void redstoneModesChosenInTheMenuGateTheSwitch() {
        try (Scene scene = new Scene()) {
            PowerNodeBlockEntity battery = build(scene);
            BlockPos redstone = SWITCH.south();
            // In ON_SIGNAL mode with no redstone nearby, the switch waits and blocks.
            EnergySwitchMenu menu = press(scene, RedstoneSwitchMode.ON_SIGNAL);
            assertEquals(RedstoneSwitchMode.ON_SIGNAL, scene.<EnergySwitchBlockEntity>entity(SWITCH).controlMode());
            assertFalse(charges(scene, battery));
            assertEquals(RedstoneSwitchMode.State.WAITING_FOR_SIGNAL, menu.gateState());

            // A redstone block beside the switch gives the full signal of 15, which lets ON_SIGNAL
            // conduct.
            scene.level.setBlock(redstone, Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            assertTrue(charges(scene, battery));
            assertEquals(15, scene.<EnergySwitchBlockEntity>entity(SWITCH).observedSignal());

            // OFF_SIGNAL inverts this: a present signal blocks, and removing the redstone block
            // lets energy through.
            press(scene, RedstoneSwitchMode.OFF_SIGNAL);
            assertFalse(charges(scene, battery));
            scene.level.removeBlock(redstone, false);
            assertTrue(charges(scene, battery));

            // An open master switch wins over every mode.
            scene.use(SWITCH, false);
            assertFalse(charges(scene, battery));
        }
    }

    private static PowerNodeBlockEntity build(Scene scene) {
        scene.place(Powerworks.SOLAR_PANEL, PANEL);
        scene.place(Powerworks.LV_SWITCH, SWITCH);
        scene.place(Powerworks.BATTERY, BATTERY);
        return scene.entity(BATTERY);
    }

    private static boolean charges(Scene scene, PowerNodeBlockEntity battery) {
        long before = battery.energy().stored();
        scene.tick(1);
        // The check is strictly greater, so a battery that neither gained nor lost counts as not
        // charging.
        return battery.energy().stored() > before;
    }

    /** Sneak-use opens the menu; the screen's mode button reaches the server as a button click. */
    private static EnergySwitchMenu press(Scene scene, RedstoneSwitchMode mode) {
        scene.use(SWITCH, true);
        EnergySwitchMenu menu = (EnergySwitchMenu) scene.player.containerMenu;
        // The mode's wire id is the button id sent to the server.
        scene.button(mode.wireId());
        assertEquals(mode.wireId(), menu.selectedMode());
        return menu;
    }
}
