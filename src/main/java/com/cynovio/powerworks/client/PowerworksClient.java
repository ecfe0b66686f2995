/*
 * Wires up the mod's client side. It starts several client helpers and installs how meter hand
 * requests are sent. It registers receivers for three server snapshot payloads, attaches block
 * entity renderers, and binds each menu type to its screen class. Meter hand snapshots are passed
 * to MeterHandDisplay through a task queued on the client. Diagnostics and network snapshots go
 * only to a matching menu the player has open, and are dropped otherwise.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.access.NetworkAccessMenu;
import com.cynovio.powerworks.access.NetworkSnapshotPayload;
import com.cynovio.powerworks.compat.AutomobilityIntegration;
import com.cynovio.powerworks.compat.automobility.AutomobilityClientGeometry;
import com.cynovio.powerworks.diagnostics.MeterDiagnosticsMenu;
import com.cynovio.powerworks.diagnostics.MeterDiagnosticsSnapshotPayload;
import com.cynovio.powerworks.diagnostics.MeterHandCache;
import com.cynovio.powerworks.diagnostics.MeterHandRequestPayload;
import com.cynovio.powerworks.diagnostics.MeterHandSnapshotPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Client entry point: registers screens, block entity renderers and payload receivers. */
public final class PowerworksClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        WorkshopGuide.init();
        MachineSoundManager.init();
        DrainageSelectionRenderer.init();
        WaterHoseSelectionRenderer.init();
        CableSelectionRenderer.init();
        // When the connection cannot carry the request payload, the request is answered locally
        // with the UNAVAILABLE state and no snapshot, keyed by the current dimension, so the
        // display still gets a result. If no level is loaded, the request is silently dropped.
        MeterHandDisplay.setRequestSender((request, position, hand) -> {
            Minecraft client = Minecraft.getInstance();
            if (ClientPlayNetworking.canSend(MeterHandRequestPayload.TYPE)) {
                ClientPlayNetworking.send(new MeterHandRequestPayload(request, position, hand));
            } else if (client.level != null) {
                MeterHandDisplay.receive(request, client.level.dimension().identifier().toString(),
                        position, MeterHandCache.State.UNAVAILABLE, null);
            }
        });
        MeterHandDisplay.init();
        // The display update runs as a task queued through client.execute instead of inside the
        // receiver callback itself.
        ClientPlayNetworking.registerGlobalReceiver(MeterHandSnapshotPayload.TYPE,
                (payload, context) -> context.client().execute(() -> MeterHandDisplay.receive(
                        payload.request(), payload.dimension(), payload.position(), payload.state(), payload.snapshot())));
        // Automobility geometry is set up only when the integration reports itself available, so
        // its classes are touched only in that case.
        if (AutomobilityIntegration.available()) AutomobilityClientGeometry.init();
        BlockEntityRendererRegistry.register(Powerworks.WIND_TURBINE_ENTITY, WindTurbineRenderer::new);
        BlockEntityRendererRegistry.register(Powerworks.MOTOR_ENTITY, ElectricMotorRenderer::new);
        BlockEntityRendererRegistry.register(Powerworks.CHARGER_ENTITY, VehicleChargerRenderer::new);
        BlockEntityRendererRegistry.register(Powerworks.HV_POLE_ENTITY, HvWireRenderer::new);
        BlockEntityRendererRegistry.register(Powerworks.WATER_PUMP_ENTITY, WaterHoseRenderer::new);
        MenuScreens.register(Powerworks.CRUSHER_MENU, CrusherScreen::new);
        MenuScreens.register(Powerworks.ELECTRIC_FURNACE_MENU, ElectricFurnaceScreen::new);
        MenuScreens.register(Powerworks.COAL_GENERATOR_MENU, CoalGeneratorScreen::new);
        MenuScreens.register(Powerworks.ENERGY_SWITCH_MENU, EnergySwitchScreen::new);
        MenuScreens.register(Powerworks.CIRCUIT_BREAKER_MENU, CircuitBreakerScreen::new);
        MenuScreens.register(Powerworks.WATER_PUMP_MENU, WaterPumpScreen::new);
        MenuScreens.register(Powerworks.WATER_TANK_MENU, WaterTankScreen::new);
        MenuScreens.register(Powerworks.BATTERY_BANK_MENU, BatteryBankScreen::new);
        MenuScreens.register(Powerworks.NETWORK_ACCESS_MENU, NetworkAccessScreen::new);
        MenuScreens.register(Powerworks.METER_DIAGNOSTICS_MENU, MeterDiagnosticsScreen::new);
        // A diagnostics snapshot is applied only if the player's current container is a
        // MeterDiagnosticsMenu. Otherwise, for example after the screen has closed, the snapshot
        // is discarded.
        ClientPlayNetworking.registerGlobalReceiver(MeterDiagnosticsSnapshotPayload.TYPE,
                (payload, context) -> {
                    AbstractContainerMenu menu = context.player().containerMenu;
                    if (menu instanceof MeterDiagnosticsMenu meter) meter.receive(payload);
                });
        // Same pattern as the diagnostics receiver: the snapshot is ignored unless a
        // NetworkAccessMenu is open.
        ClientPlayNetworking.registerGlobalReceiver(NetworkSnapshotPayload.TYPE,
                (payload, context) -> {
                    AbstractContainerMenu menu = context.player().containerMenu;
                    if (menu instanceof NetworkAccessMenu access) access.receive(payload);
                });
    }
}
