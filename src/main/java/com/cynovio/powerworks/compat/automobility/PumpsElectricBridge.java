/*
 * Registers the electric engine key with Pumps and Pistons' non-liquid engine registry entirely
 * through reflection, so the compile step never needs that mod's classes. If the version check
 * says an integration capability is needed, its API version and active flag are read first. A
 * compatibility gate then allows or refuses registration. The registration is confirmed by asking
 * the registry whether it holds the key, and each failed step throws.
 */
package com.cynovio.powerworks.compat.automobility;

import com.cynovio.powerworks.compat.PumpsElectricCompatibility;

import java.lang.reflect.Method;

import net.minecraft.resources.ResourceKey;

/** Registers the electric engine key with the P&P non-liquid engine registry. */
public final class PumpsElectricBridge {
    private PumpsElectricBridge() {
    }

    public static void register(String minecraftVersion, String pumpVersion, String automobilityVersion)
            throws ReflectiveOperationException {
        // Zero and inactive are the values passed to the gate when these versions need no
        // capability lookup.
        int apiVersion = 0;
        boolean active = false;
        if (PumpsElectricCompatibility.requiresIntegrationCapability(
                minecraftVersion, pumpVersion, automobilityVersion)) {
            Class<?> access = Class.forName(
                    "dev.rosenvik.pumpsandpistons.compat.automobility.api.AutomobilityIntegrationAccess");
            apiVersion = access.getField("API_VERSION").getInt(null);
            active = Boolean.TRUE.equals(access.getMethod("active").invoke(null));
        }

        if (!PumpsElectricCompatibility.registrationSupported(
                minecraftVersion, pumpVersion, automobilityVersion, apiVersion, active)) {
            throw new IllegalStateException("P&P Automobility integration capability is inactive or unsupported");
        }

        Class<?> registry = Class.forName(
                "dev.rosenvik.pumpsandpistons.compat.automobility.api.NonLiquidEngineRegistry");
        // Only registry revision 1 is accepted; any other value stops before the reflective
        // methods are looked up or called.
        if (registry.getField("API_VERSION").getInt(null) != 1) {
            throw new IllegalStateException("Unsupported non-liquid engine API revision");
        }
        Method register = registry.getMethod("register", ResourceKey.class);
        Method registered = registry.getMethod("isRegistered", ResourceKey.class);
        // Both methods are static, so the receiver is null. The isRegistered call that follows
        // catches a key that the registry accepted without error but did not keep.
        register.invoke(null, AutomobilityBridge.ELECTRIC_ENGINE);
        if (!Boolean.TRUE.equals(registered.invoke(null, AutomobilityBridge.ELECTRIC_ENGINE))) {
            throw new IllegalStateException("P&P did not retain the exact electric engine key");
        }
    }
}
