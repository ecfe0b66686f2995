/*
 * Boots the mod once and checks what start registered: mod-namespace blocks, items, block entity
 * types and menus in exact order, the creative tab layout, the logged start line, the access
 * command, play payload receivers, sounds, and client screens, renderers and HUD elements. The
 * start line is captured in @BeforeAll, before any test runs. The ids helper filters each registry
 * to the mod namespace and keeps the registry's own order, so plain list equality checks order as
 * well as membership. The last test checks that stopping the server clears per-level grid and wind
 * state.
 */
package com.cynovio.powerworks;

import com.cynovio.powerworks.access.NetworkActionPayload;
import com.cynovio.powerworks.access.NetworkPublicChargingPayload;
import com.cynovio.powerworks.access.NetworkSnapshotPayload;
import com.cynovio.powerworks.compat.AutomobilityIntegration;
import com.cynovio.powerworks.compat.PumpsElectricIntegration;
import com.cynovio.powerworks.compat.PumpsHeatIntegration;
import com.cynovio.powerworks.compat.PumpsMechanicalIntegration;
import com.cynovio.powerworks.diagnostics.MeterDiagnosticsSnapshotPayload;
import com.cynovio.powerworks.diagnostics.MeterHandRequestPayload;
import com.cynovio.powerworks.diagnostics.MeterHandSnapshotPayload;
import com.cynovio.powerworks.network.PowerNetworkController;
import com.cynovio.powerworks.testing.GameBoot;
import com.cynovio.powerworks.testing.Scene;
import com.cynovio.powerworks.water.DrainageSelectionPayload;
import com.cynovio.powerworks.water.WaterHoseSelectionPayload;
import com.cynovio.powerworks.wind.WindTurbineService;
import com.cynovio.powerworks.wind.WindValidation;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** In a JVM of its own, so the start line the boot logs can be read. */
@Tag("isolated")
class PowerworksStartTest {
    /**
     * Lists the 38 block ids in registration order; the item and tab lists below are built from
     * it, so changing this order changes all three checks.
     */
    private static final List<String> BLOCKS = List.of("solar_panel", "solar_panel_rack", "lv_cable", "hv_cable", "hv_pole",
            "hv_pole_segment", "step_up_transformer", "step_down_transformer", "lv_switch", "hv_switch", "lv_breaker", "hv_breaker",
            "battery", "battery_bank_controller", "electric_lamp", "wind_turbine_base", "wind_turbine_tower", "wind_turbine_small",
            "wind_turbine_medium", "wind_turbine_large", "coal_generator", "fuel_generator", "steam_generator", "steam_boiler",
            "steam_turbine", "steam_condenser", "steam_casing", "electric_motor", "crusher", "electric_furnace", "electric_heater",
            "water_pump", "water_tank", "lv_charger", "urban_ev_charger", "garage_wallbox", "vehicle_charger_part", "public_outlet");
    /**
     * Filled once by boot before any test runs and only read after that.
     */
    private static String startLine;

    @BeforeAll
    static void boot() {
        startLine = GameBoot.startLine();
    }

    @Test
    void startRegistersBlocksItemsEntityTypesMenusAndTheCreativeTabInOrder() {
        // List equality fails on a missing, extra or reordered block.
        assertEquals(BLOCKS, ids(BuiltInRegistries.BLOCK));
        List<String> items = new ArrayList<>(BLOCKS);
        // vehicle_charger_part is the one block without an item, so the 38 blocks give 37 block
        // items, and the four tools make 41.
        items.remove("vehicle_charger_part");
        items.addAll(List.of("energy_meter", "hv_wire_coil", "water_hose", "drainage_planner"));
        assertEquals(items, ids(BuiltInRegistries.ITEM));
        // The order of block entity types is checked as strictly as the order of blocks.
        assertEquals(List.of("energy_node", "hv_pole", "battery_bank", "wind_turbine", "electric_motor", "crusher", "electric_furnace",
                "electric_heater", "lv_charger", "vehicle_charger_part", "public_outlet", "water_pump", "water_tank"),
                ids(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(List.of("battery_bank", "crusher", "electric_furnace", "coal_generator", "energy_switch", "circuit_breaker",
                "water_pump", "water_tank", "network_access", "meter_diagnostics"), ids(BuiltInRegistries.MENU));

        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(Powerworks.id("powerworks"));
        // Scene.key reads the translation key of the display name rather than its rendered text.
        assertEquals("itemGroup.powerworks", Scene.key(tab.getDisplayName()));
        assertSame(Powerworks.SOLAR_PANEL.asItem(), tab.getIconItem().getItem());
        List<String> entries = tab.getDisplayItems().stream()
                .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()).toList();
        // All 41 items appear in the tab, and none appears twice.
        assertEquals(41, entries.size());
        // The tab order starts from the 37 block items. Each add(index, …) inserts before the
        // element now at that index, and every indexOf is looked up after the earlier inserts. For
        // example, hv_wire_coil lands just after hv_pole_segment and just before
        // step_up_transformer.
        List<String> order = new ArrayList<>(items.subList(0, 37));
        order.add(order.indexOf("step_up_transformer"), "hv_wire_coil");
        order.add(order.indexOf("wind_turbine_base"), "energy_meter");
        order.addAll(order.indexOf("lv_charger"), List.of("water_hose", "drainage_planner"));
        assertEquals(order, entries);
    }

    @Test
    void startCallsEveryRegisterAndInitAndLogsEachIntegrationsStatus() {
        // The expected line is built from the loaded mod's metadata, so it follows whatever
        // version is running.
        String version = FabricLoader.getInstance().getModContainer(Powerworks.MOD_ID).orElseThrow()
                .getMetadata().getVersion().getFriendlyString();
        String line = "Powerworks " + version + " initialized (CLIENT); Automobility integration: " + AutomobilityIntegration.status()
                + "; P&P electric policy: " + PumpsElectricIntegration.status() + "; P&P mechanical: "
                + PumpsMechanicalIntegration.status() + "; P&P refinery heat: " + PumpsHeatIntegration.status();
        // endsWith is used because the logger puts its own prefix before "powerworks - "; the
        // failure message shows the whole captured line.
        assertTrue(startLine.endsWith("powerworks - " + line), startLine);
        assertEquals("ELECTRIC_DRIVE", AutomobilityIntegration.status());

        // The command tree can be checked only while a server runs, and leaving the block closes
        // the Scene.
        try (Scene scene = new Scene()) {
            assertNotNull(scene.server.getCommands().getDispatcher().getRoot().getChild("powerworks_access"));
        }
        // Each serverbound type must be registered in the serverbound play registry and must also
        // have a server receiver.
        for (CustomPacketPayload.Type<?> type : List.of(NetworkActionPayload.TYPE, NetworkPublicChargingPayload.TYPE,
                MeterHandRequestPayload.TYPE)) {
            assertNotNull(PayloadTypeRegistry.serverboundPlay().get(type.id()), type.id().toString());
            assertNotNull(ServerPlayNetworking.receiver(type.id()), type.id().toString());
        }
        // Each clientbound type needs a registration and also a client receiver.
        for (CustomPacketPayload.Type<?> type : List.of(NetworkSnapshotPayload.TYPE, MeterDiagnosticsSnapshotPayload.TYPE,
                MeterHandSnapshotPayload.TYPE, WaterHoseSelectionPayload.TYPE, DrainageSelectionPayload.TYPE)) {
            assertNotNull(PayloadTypeRegistry.clientboundPlay().get(type.id()), type.id().toString());
            assertNotNull(ClientPlayNetworking.receiver(type.id()), type.id().toString());
        }
        // The sounds are compared as a set, so order is ignored, but no mod sound may be missing
        // or extra.
        assertEquals(Set.of("entity.electric_engine", "block.electric_motor", "block.crusher", "block.steam_turbine",
                "block.wind_rotor", "block.coal_generator", "block.fuel_generator", "block.electric_heater", "block.electric_furnace"),
                Set.copyOf(ids(BuiltInRegistries.SOUND_EVENT)));
    }

    @Test
    void clientStartRegistersScreensRenderersAndHudElements() {
        try (Scene scene = new Scene()) {
            Minecraft client = scene.client(scene.player);
            // Menus are read back from the registry, so a newly registered menu is checked without
            // editing this loop.
            for (String menu : ids(BuiltInRegistries.MENU)) {
                MenuType<?> type = BuiltInRegistries.MENU.getValue(Powerworks.id(menu));
                // MenuScreens.create returns true only when a screen factory exists for the type.
                // The open menu must then have that same type, which proves the factory built the
                // right menu for container id 1.
                assertTrue(MenuScreens.create(type, client, 1, Component.empty()), menu);
                assertSame(type, client.player.containerMenu.getType(), menu);
            }
        }
        // Renderers are built with a fresh Font context; containsAll means these five types must
        // have renderers, and others may have them too.
        assertTrue(BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(new Font())).keySet()
                .containsAll(List.of(Powerworks.WIND_TURBINE_ENTITY, Powerworks.MOTOR_ENTITY, Powerworks.CHARGER_ENTITY,
                        Powerworks.HV_POLE_ENTITY, Powerworks.WATER_PUMP_ENTITY)));
        assertTrue(HudElementRegistry.elements().keySet().containsAll(
                List.of(Powerworks.id("water_hose_selection"), Powerworks.id("drainage_selection"))));
    }

    @Test
    void serverStopClearsTheGridsWorldBoundState() {
        // There is no try-with-resources, because closing the Scene is the step under test and the
        // level is still read after it.
        Scene scene = new Scene();
        ServerLevel level = scene.level;
        BlockPos base = new BlockPos(0, 65, 0);
        scene.place(Powerworks.WIND_TURBINE_BASE, base);
        scene.tick(1);
        // One tick after placing the base, the grid has dispatched, so the last dispatch tick
        // equals the level's game time.
        assertEquals(level.getGameTime(), PowerNetworkController.lastDispatch(level).tick());
        assertNotEquals(WindValidation.Status.NOT_SAMPLED, WindTurbineService.statusAtBase(level, base));

        scene.close();
        // After the stop, the same level object reports a tick of -1 and a base that was never
        // sampled, which shows the per-level state was dropped rather than kept.
        assertEquals(-1L, PowerNetworkController.lastDispatch(level).tick());
        assertEquals(WindValidation.Status.NOT_SAMPLED, WindTurbineService.statusAtBase(level, base));
    }

    /**
     * Only the mod's namespace is kept, and paths stay in the registry's key order, which is what
     * the ordered assertions depend on.
     */
    private static <T> List<String> ids(Registry<T> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(Powerworks.MOD_ID)).map(Identifier::getPath).toList();
    }
}
