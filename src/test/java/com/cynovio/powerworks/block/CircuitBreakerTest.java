/*
 * Puts a solar panel, an LV breaker and a battery in a row along x, then checks the breaker's
 * rating menu, its overload trip and reset, and what it keeps from item data on placement. Whether
 * energy passes is read from the battery's stored value across ticks. Rating presets come from the
 * menu by index, and button 0 picks the lowest one.
 */
package com.cynovio.powerworks.block;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

class CircuitBreakerTest {
    private static final BlockPos PANEL = new BlockPos(0, 65, 0);
    private static final BlockPos BREAKER = PANEL.east();
    private static final BlockPos BATTERY = PANEL.east(2);

    @Test
    void sneakUseOpensTheRatingMenuAndAnOverloadTripsTheBreakerAfter40TicksUntilUseResetsIt() {
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.SOLAR_PANEL, PANEL);
            scene.place(Powerworks.LV_BREAKER, BREAKER);
            scene.place(Powerworks.BATTERY, BATTERY);
            PowerNodeBlockEntity battery = scene.entity(BATTERY);
            CircuitBreakerBlockEntity breaker = scene.entity(BREAKER);

            scene.use(BREAKER, true);
            CircuitBreakerMenu menu = assertInstanceOf(CircuitBreakerMenu.class, scene.player.containerMenu);
            // There are five presets, 4, 8, 16, 24 and 32, and a new breaker starts on index 2, a
            // rating of 16.
            assertEquals(List.of(4, 8, 16, 24, 32), IntStream.range(0, 5).map(menu::ratingPreset).boxed().toList());
            assertEquals(2, menu.selectedPreset());
            assertEquals(16, menu.rating());
            scene.tick(30);
            // The panel's output stays under the default rating of 16.
            assertFalse(breaker.tripped());
            // A throughput above 4 is what turns the later switch to the 4 preset into an
            // overload.
            assertTrue(breaker.observedThroughput() > 4);

            // Button 0 selects preset 0, a rating of 4, and the menu is closed before ticking.
            scene.button(0);
            assertEquals(4, menu.rating());
            scene.player.closeContainer();
            // The overload count reaches 39 with no trip; the 40th overloaded tick trips the
            // breaker and sets its TRIPPED state.
            scene.tick(39);
            assertEquals(39, breaker.overloadTicks());
            assertFalse(breaker.tripped());
            scene.tick(1);
            assertTrue(breaker.tripped());
            assertTrue(scene.state(BREAKER).getValue(CircuitBreakerBlock.TRIPPED));
            long stored = battery.energy().stored();
            // While tripped, the battery gains nothing over five ticks.
            scene.tick(5);
            assertEquals(stored, battery.energy().stored());

            // Use on a tripped breaker resets it closed.
            scene.use(BREAKER, false);
            assertFalse(breaker.tripped() || breaker.masterOpen());
            assertFalse(scene.state(BREAKER).getValue(CircuitBreakerBlock.TRIPPED));
            scene.tick(1);
            assertTrue(battery.energy().stored() > stored);
            // A second use on a closed breaker opens it by hand, which again stops energy; the
            // player's keys are exactly closed then open, in that order.
            scene.use(BREAKER, false);
            assertTrue(breaker.masterOpen());
            stored = battery.energy().stored();
            scene.tick(1);
            assertEquals(stored, battery.energy().stored());
            assertEquals(List.of("message.powerworks.breaker_closed", "message.powerworks.breaker_open"), Scene.keys(scene.player));
        }
    }

    @Test
    void placementResetsATrippedConfigurationTheItemCarries() {
        try (Scene scene = new Scene()) {
            // The saved tag claims a rating of 4, revision 7 and a tripped breaker.
            CompoundTag saved = new CompoundTag();
            saved.putInt("CircuitBreakerVersion", 1);
            saved.putInt("CircuitBreakerRating", 4);
            saved.putLong("CircuitBreakerRevision", 7L);
            saved.putBoolean("CircuitBreakerInvalid", false);
            saved.putBoolean("CircuitBreakerTripped", true);
            ItemStack item = new ItemStack(Powerworks.LV_BREAKER);
            item.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(saved));
            scene.place(scene.player, item, BREAKER, net.minecraft.core.Direction.NORTH);

            CircuitBreakerBlockEntity breaker = scene.entity(BREAKER);
            // After placement the breaker is closed and not tripped, back on preset 2 with
            // revision 0, so the trip, rating and revision from the item are not kept.
            assertFalse(breaker.tripped() || breaker.masterOpen());
            assertFalse(scene.state(BREAKER).getValue(CircuitBreakerBlock.TRIPPED));
            assertEquals(2, breaker.selectedPreset());
            assertEquals(0L, breaker.configRevision());
        }
    }
}
