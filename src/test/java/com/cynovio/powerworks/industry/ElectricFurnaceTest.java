/*
 * Tests the electric furnace, which smelts with energy drawn from a battery beside it instead of
 * burning fuel. One test opens the menu with a sneaking use, moves raw iron in and ticks with no
 * battery and then with one. It checks the output, the exact energy drawn, and the recipe and
 * experience paid out when the ingots are taken. The other test checks that a plain use switches
 * the furnace off and on and that a disabled furnace keeps its progress.
 */
package com.cynovio.powerworks.industry;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ElectricFurnaceTest {
    private static final BlockPos FURNACE = new BlockPos(0, 65, 0);
    /**
     * The battery sits at z + 1, touching the furnace's south face, and is only placed where a
     * test needs power.
     */
    private static final BlockPos BATTERY = new BlockPos(0, 65, 1);

    @Test
    void furnaceSmeltsOnEnergyOnlyAndPaysOutExperienceWhenEmptied() {
        try (Scene scene = new Scene()) {
            scene.place(scene.player, Powerworks.ELECTRIC_FURNACE, FURNACE, Direction.EAST);
            // Placed by a player looking east, the front faces back toward the player.
            assertEquals(Direction.WEST, scene.state(FURNACE).getValue(ElectricFurnaceBlock.FACING));
            ElectricFurnaceBlockEntity furnace = scene.entity(FURNACE);
            scene.player.getInventory().setItem(9, new ItemStack(Items.RAW_IRON, 2));
            // For the furnace, a sneaking use opens the menu and a plain use toggles it, as the
            // second test shows.
            scene.use(FURNACE, true);
            ElectricFurnaceMenu menu = (ElectricFurnaceMenu) scene.player.containerMenu;
            scene.shiftClick(2);
            scene.tick(20);
            // Before any battery exists, the menu reports NO_POWER with zero progress. It still
            // shows a 200-tick duration and the demand it asked for.
            assertEquals(ElectricFurnaceBlockEntity.Status.NO_POWER.ordinal(), menu.getStatusCode());
            assertEquals(0, menu.getWorkProgress());
            assertEquals(200, menu.getWorkDuration());
            assertEquals(ElectricFurnaceBlockEntity.DEMAND, menu.lastDemand());

            PowerNodeBlockEntity battery = scene.battery(BATTERY, 65_536);
            // Two raw iron at 200 ticks each take exactly 400 ticks.
            scene.tick(400);
            assertEquals(Items.IRON_INGOT, furnace.getItem(1).getItem());
            assertEquals(2, furnace.getItem(1).getCount());
            assertTrue(furnace.getItem(0).isEmpty());
            // The exact check means the furnace drew DEMAND on every one of those 400 ticks and
            // nothing more.
            assertEquals(65_536 - 400 * ElectricFurnaceBlockEntity.DEMAND, battery.energy().stored());

            // Taking the ingots teaches the recipe and pops 1.4 experience: at least one point.
            scene.shiftClick(1);
            assertEquals(2, scene.player.getInventory().countItem(Items.IRON_INGOT));
            assertTrue(scene.player.getKnownRecipes().stream()
                    .anyMatch(key -> key.identifier().getPath().equals("iron_ingot_from_smelting_raw_iron")));
            // Orbs are summed within two blocks of the player. A fraction like 1.4 can round
            // either way, so 1 or 2 points are accepted.
            int experience = scene.level.getEntitiesOfClass(ExperienceOrb.class, new AABB(scene.player.blockPosition()).inflate(2))
                    .stream().mapToInt(ExperienceOrb::getValue).sum();
            assertTrue(experience == 1 || experience == 2, "experience " + experience);
        }
    }

    @Test
    void useTogglesTheFurnaceAndADisabledFurnaceMakesNoProgress() {
        try (Scene scene = new Scene()) {
            scene.place(scene.player, Powerworks.ELECTRIC_FURNACE, FURNACE, Direction.EAST);
            scene.battery(BATTERY, 65_536);
            ElectricFurnaceBlockEntity furnace = scene.entity(FURNACE);
            // Sand goes in directly, skipping the menu. Ten ticks on battery power are enough to
            // set RUNNING.
            furnace.setItem(0, new ItemStack(Items.SAND, 1));
            scene.tick(10);
            assertTrue(scene.state(FURNACE).getValue(ElectricFurnaceBlock.RUNNING));

            // The first plain use switches the furnace off. Progress is sampled after ten settling
            // ticks and must not move over the next ten.
            scene.use(FURNACE, false);
            scene.tick(10);
            int progress = furnace.getWorkProgress();
            scene.tick(10);
            assertEquals("message.powerworks.electric_furnace_disabled", Scene.lastKey(scene.player));
            assertEquals(ElectricFurnaceBlockEntity.Status.DISABLED, furnace.status());
            assertFalse(scene.state(FURNACE).getValue(ElectricFurnaceBlock.RUNNING));
            assertEquals(progress, furnace.getWorkProgress());

            // A second plain use switches it back on. 200 ticks are enough to finish the glass
            // however much progress was already made.
            scene.use(FURNACE, false);
            scene.tick(200);
            assertEquals(Items.GLASS, furnace.getItem(1).getItem());
            // Only smeltable items go in.
            assertFalse(furnace.canPlaceItem(0, new ItemStack(Items.COAL)));
        }
    }
}
