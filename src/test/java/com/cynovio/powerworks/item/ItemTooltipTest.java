/*
 * Checks the hover-text lines that items add, compared by translation key, with GameBoot supplying
 * the game setup instead of a scene. lines() calls appendHoverText directly with an empty context,
 * the default tooltip display and the normal tooltip flag. keys() reduces those lines to their
 * keys. Block items are expected to list their own keys and then GUIDE. The battery item puts its
 * charge first, or the invalid message for a stack of two or for data with version 2.
 */
package com.cynovio.powerworks.item;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.testing.GameBoot;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

@ExtendWith(GameBoot.class)
class ItemTooltipTest {
    /**
     * GUIDE comes last among the keys of the block items checked here, except the solar panel.
     */
    private static final String GUIDE = "tooltip.powerworks.workshop_guide";

    @Test
    void blockItemsListTheirTooltipLinesThenTheWorkshopGuide() {
        assertEquals(List.of("tooltip.powerworks.circuit_breaker", "tooltip.powerworks.circuit_breaker.controls",
                "tooltip.powerworks.circuit_breaker.network", GUIDE), keys(new ItemStack(Powerworks.HV_BREAKER)));
        assertEquals(List.of("tooltip.powerworks.steam_boiler", "tooltip.powerworks.steam_boiler.facing", GUIDE),
                keys(new ItemStack(Powerworks.STEAM_BOILER)));
        assertEquals(List.of("tooltip.powerworks.hv_pole_segment", GUIDE), keys(new ItemStack(Powerworks.HV_POLE_SEGMENT)));
        assertEquals(List.of("tooltip.powerworks.garage_wallbox", "tooltip.powerworks.garage_wallbox.clearance",
                "tooltip.powerworks.garage_wallbox.input", "tooltip.powerworks.charger.cable", "tooltip.powerworks.charger.car",
                "tooltip.powerworks.charger.shift", "tooltip.powerworks.charger.mode", "tooltip.powerworks.charger.meter",
                "tooltip.powerworks.charger.reserve", GUIDE), keys(new ItemStack(Powerworks.GARAGE_WALLBOX)));
        assertEquals(List.of("tooltip.powerworks.lv_charger", "tooltip.powerworks.charger.cable", "tooltip.powerworks.charger.car",
                "tooltip.powerworks.charger.shift", "tooltip.powerworks.charger.mode", "tooltip.powerworks.charger.meter",
                "tooltip.powerworks.charger.reserve", GUIDE), keys(new ItemStack(Powerworks.LV_CHARGER)));
        // The solar panel adds no lines, not even GUIDE.
        assertEquals(List.of(), keys(new ItemStack(Powerworks.SOLAR_PANEL)));
    }

    @Test
    void batteryItemShowsItsChargeOrThatTheChargeIsInvalid() {
        ItemStack charged = Scene.batteryItem(1234);
        List<Component> lines = lines(charged);
        assertEquals(List.of("tooltip.powerworks.battery_charge", "tooltip.powerworks.battery", "tooltip.powerworks.battery.mining",
                "tooltip.powerworks.battery.stacking", "tooltip.powerworks.battery.comparator"), lines.stream().map(Scene::key).toList());
        // The charge line carries two long arguments: the stored energy and the capacity, 65 536.
        assertArrayEquals(new Object[]{1234L, 65536L}, Scene.args(lines.getFirst()));
        // A fresh battery with no data reports 0 stored.
        assertArrayEquals(new Object[]{0L, 65536L}, Scene.args(lines(new ItemStack(Powerworks.BATTERY)).getFirst()));

        ItemStack twoCharged = charged.copyWithCount(2);
        // The same charge on a stack of two is reported as invalid instead of being shown.
        assertEquals("message.powerworks.battery_invalid", Scene.key(lines(twoCharged).getFirst()));
        ItemStack wrongVersion = new ItemStack(Powerworks.BATTERY);
        CompoundTag data = new CompoundTag();
        // Data stored under BatteryItemData.KEY with version 2 and a stored value of 5 is also
        // reported as invalid instead of showing a charge of 5.
        data.putInt("version", 2);
        data.putLong("stored", 5L);
        CompoundTag root = new CompoundTag();
        root.put(BatteryItemData.KEY, data);
        wrongVersion.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        assertEquals("message.powerworks.battery_invalid", Scene.key(lines(wrongVersion).getFirst()));
    }

    /** The lines the game asks the item for when the player hovers the stack. */
    private static List<Component> lines(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        // TooltipFlag.NORMAL requests the ordinary lines that hovering shows, not the advanced
        // ones.
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT, lines::add, TooltipFlag.NORMAL);
        return lines;
    }

    private static List<String> keys(ItemStack stack) {
        return lines(stack).stream().map(Scene::key).toList();
    }
}
