/*
 * Registers the mod's sound events in the built-in sound registry through static field
 * initialisers, so every event is registered once, when the class first initialises. Callers need
 * only touch the class, which the empty init() does, before the registry is used. Each event's
 * identifier is also its sound location, with variable range.
 */
package com.cynovio.powerworks.sound;

import com.cynovio.powerworks.Powerworks;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * The closed registry of custom Powerworks sound events.
 */
public final class PowerworksSounds {
	/**
	 * This is the only event under the "entity." prefix, so it is registered directly rather than
	 * through block().
	 */
	public static final SoundEvent ELECTRIC_ENGINE = Registry.register(
			BuiltInRegistries.SOUND_EVENT,
			Powerworks.id("entity.electric_engine"),
			SoundEvent.createVariableRangeEvent(Powerworks.id("entity.electric_engine"))
	);

	public static final SoundEvent ELECTRIC_MOTOR = block("electric_motor");
	public static final SoundEvent CRUSHER = block("crusher");
	public static final SoundEvent STEAM_TURBINE = block("steam_turbine");
	public static final SoundEvent WIND_ROTOR = block("wind_rotor");
	public static final SoundEvent COAL_GENERATOR = block("coal_generator");
	public static final SoundEvent FUEL_GENERATOR = block("fuel_generator");
	public static final SoundEvent ELECTRIC_HEATER = block("electric_heater");
	public static final SoundEvent ELECTRIC_FURNACE = block("electric_furnace");

	private PowerworksSounds() {
	}

	/**
	 * Prefixes the path with "block.", so "crusher" becomes the mod-namespaced id "block.crusher".
	 */
	private static SoundEvent block(String path) {
		Identifier id = Powerworks.id("block." + path);
		return Registry.register(
				BuiltInRegistries.SOUND_EVENT,
				id,
				SoundEvent.createVariableRangeEvent(id)
		);
	}

	/** Force-initialise the holder fields; the registry is populated on class load. */
	public static void init() {
	}
}
