/*
 * Checks how a battery bank controller gathers the batteries on the slot grid beside it, and how
 * its menu buttons, comparator output and enabled switch follow. slot() turns a slot index into a
 * position, battery() places a battery item with a chosen charge there, and comparator() reads the
 * comparator in front of the bank. After each change the tests wait a tick, then read the menu's
 * module count, slot mask, capacity, stored energy and status.
 */
package com.cynovio.powerworks.bank;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComparatorBlock;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BatteryBankTest {
    // Placed by Alex looking north, the bank faces south and its slots run west: 0-3 at x -1..-4, 4-7 one above.
    private static final BlockPos BANK = new BlockPos(0, 65, 0);
    private static final BlockPos COMPARATOR = new BlockPos(0, 65, 1);

    @Test
    void bankClaimsTheBatteriesBesideItAndItsButtonsDetachAndRebuild() {
        try (Scene scene = new Scene()) {
            // Eight batteries at 32_768 of 65_536 each fill every slot; the one at x -5 lies past
            // slot 3 and is not counted, so the assembled message reports 8.
            for (int slot = 0; slot < 8; slot++) battery(scene, scene.player, slot, 32_768);
            scene.place(Powerworks.BATTERY, new BlockPos(-5, 65, 0));
            scene.place(Powerworks.BATTERY_BANK_CONTROLLER, BANK);
            assertEquals("message.powerworks.bank_assembled", Scene.lastKey(scene.player));
            assertEquals(8, Scene.args(scene.player.getOverlayMessages().getLast())[0]);
            scene.place(scene.player, Blocks.COMPARATOR, COMPARATOR, Direction.SOUTH);
            scene.use(BANK, true);
            BatteryBankMenu menu = (BatteryBankMenu) scene.player.containerMenu;
            scene.tick(1);
            assertEquals(8, menu.modules());
            // 0xff sets one bit for each of slots 0 to 7; capacity is 8 × 65_536 and stored is 8 ×
            // 32_768, half of it, which the comparator reads as 8.
            assertEquals(0xff, menu.slotMask());
            assertEquals(8 * 65_536L, menu.capacity());
            assertEquals(8 * 32_768L, menu.stored());
            assertEquals(BatteryBankBlockEntity.Status.ACTIVE, menu.status());
            assertTrue(scene.state(BANK).getValue(BatteryBankBlock.READY));
            assertEquals(8, comparator(scene));

            // Button 1 detaches every module and button 0 rebuilds them; once detached the status
            // is EMPTY and the comparator reads 0.
            scene.button(1);
            assertEquals("message.powerworks.bank_detached", Scene.lastKey(scene.player));
            // One action per tick: the rebuild must wait for the next one.
            scene.button(0);
            scene.tick(1);
            assertEquals(0, menu.modules());
            assertEquals(BatteryBankBlockEntity.Status.EMPTY, menu.status());
            assertEquals(0, comparator(scene));
            scene.button(0);
            scene.tick(1);
            assertEquals(8, menu.modules());

            // Breaking slot 1 leaves the rest linked to slot 0 through the upper row; placing it again rejoins it.
            scene.destroy(scene.player, slot(1));
            // Breaking slot 1 clears bit 1, so 0xff becomes 0xfd.
            assertEquals(0xfd, menu.slotMask());
            battery(scene, scene.player, 1, 0);
            assertEquals(0xff, menu.slotMask());

            scene.player.closeContainer();
            // A plain use on the bank disables it: READY turns false and the status reads
            // DISABLED.
            scene.use(BANK, false);
            scene.tick(1);
            assertEquals("message.powerworks.bank_disabled", Scene.lastKey(scene.player));
            assertFalse(scene.state(BANK).getValue(BatteryBankBlock.READY));
            assertEquals(BatteryBankBlockEntity.Status.DISABLED, ((BatteryBankBlockEntity) scene.entity(BANK)).status());
        }
    }

    @Test
    void bankClaimsOnlyItsOwnersBatteriesJoinedToTheFirstSlot() {
        try (Scene scene = new Scene()) {
            ServerPlayer blake = scene.player("Blake");
            // Slot 0 belongs to Blake, so none of Alex's batteries join through it and the bank
            // reports EMPTY, even with Alex's batteries in slots 1 and 5.
            battery(scene, blake, 0, 0);
            battery(scene, scene.player, 1, 0);
            battery(scene, scene.player, 5, 0);
            scene.place(Powerworks.BATTERY_BANK_CONTROLLER, BANK);
            BatteryBankBlockEntity bank = scene.entity(BANK);
            scene.tick(1);
            assertEquals(BatteryBankBlockEntity.Status.EMPTY, bank.status());

            scene.destroy(blake, slot(0));
            // With Alex's battery in slot 0, slot 1 joins beside it and slot 5 joins above slot 1,
            // giving mask 0b0010_0011 for slots 0, 1 and 5.
            battery(scene, scene.player, 0, 0);
            // Slot 7 touches neither slot 3 nor slot 6, so it stays out.
            battery(scene, scene.player, 7, 0);
            scene.use(BANK, true);
            BatteryBankMenu menu = (BatteryBankMenu) scene.player.containerMenu;
            scene.tick(1);
            assertEquals(0b0010_0011, menu.slotMask());
            assertEquals(BatteryBankBlockEntity.Status.ACTIVE, menu.status());

            // Blake may not view, let alone rebuild, Alex's bank.
            scene.use(blake, BANK, Direction.UP, ItemStack.EMPTY, true);
            // Blake's sneaking use on Alex's bank opens no BatteryBankMenu.
            assertFalse(blake.containerMenu instanceof BatteryBankMenu);
        }
    }

    private static BlockPos slot(int slot) {
        // For slot 5: west(5 % 4 + 1) is west 2 and above(5 / 4) is above 1, giving (-2, 66, 0).
        return BANK.west(slot % 4 + 1).above(slot / 4);
    }

    private static void battery(Scene scene, ServerPlayer who, int slot, long stored) {
        scene.place(who, Scene.batteryItem(stored), slot(slot), Direction.NORTH);
    }

    /** What a comparator behind the bank's front reads. */
    private static int comparator(Scene scene) {
        return ((ComparatorBlock) Blocks.COMPARATOR).getOutputSignal(scene.level, COMPARATOR, scene.state(COMPARATOR));
    }
}
