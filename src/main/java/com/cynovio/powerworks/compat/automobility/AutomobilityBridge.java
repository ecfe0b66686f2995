/*
 * Connects the Powerworks electric drive to Automobility. The init method registers a
 * charging-cable hook on vehicles and their hitbox parts, a break guard for ownership-restricted
 * vehicle network blocks, and the electric engine, and it starts the garage, reverse, ignition and
 * momentum bridges. The remaining static methods turn a traction battery state into a versioned
 * compound tag and back, and move raw battery tags between saved data and item stacks through
 * RawBatteryData. The ignition binding set during init is shared state, so permitsTraction and
 * hasIgnitionLifecycle give their no-ignition answers until init has run.
 */
package com.cynovio.powerworks.compat.automobility;

import com.cynovio.powerworks.access.NetworkPermission;
import com.cynovio.powerworks.access.VehicleAccessService;
import com.cynovio.powerworks.compat.AutomobilityCompatibility;
import com.cynovio.powerworks.compat.automobility.garage.GarageGateBinding;
import com.cynovio.powerworks.sound.PowerworksSounds;
import com.cynovio.powerworks.vehicle.ChargingCables;
import com.cynovio.powerworks.vehicle.RawBatteryData;
import com.cynovio.powerworks.vehicle.TractionBatteryState;
import com.cynovio.powerworks.vehicle.VehicleIgnitionBinding;

import io.github.foundationgames.automobility.automobile.AutomobileEngine;
import io.github.foundationgames.automobility.entity.AutomobileEntity;
import io.github.foundationgames.automobility.entity.HitboxEntity;

import java.util.UUID;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class AutomobilityBridge {
	public static final String BATTERY_KEY = "powerworks:traction_battery";
	public static final ResourceKey<AutomobileEngine> ELECTRIC_ENGINE = ResourceKey.create(
			AutomobileEngine.REGISTRY, Identifier.fromNamespaceAndPath("powerworks", "electric")
	);
	/**
	 * The only capacity this bridge encodes or accepts: encodeBattery rejects any other value, and
	 * decodeBattery passes it to TractionBatteryState.load as the expected capacity.
	 */
	public static final long BATTERY_CAPACITY = 240_000L;

	/**
	 * Set on the first init call, so later calls return at once without registering the event
	 * hooks and the engine a second time.
	 */
	private static boolean initialized;
	/**
	 * Stays null when the installed Automobility and Minecraft versions do not need ignition, and
	 * in that case traction is always permitted.
	 */
	private static VehicleIgnitionBinding ignition;

	private AutomobilityBridge() {
	}

	public static void init() {
		if (initialized) return;
		initialized = true;
		GarageGateBinding.bindIfPresent();
		// The reverse bridge is started before MomentumDriveBridge, because
		// MomentumDriveBridge.init checks ReverseDriveBridge.available() while choosing and
		// validating a drive provider.
		ReverseDriveBridge.init();
		bindIgnition();
		MomentumDriveBridge.init();
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
			// A click can land on a HitboxEntity part, so the part is resolved to its automobile
			// before the type check; any other entity gets PASS, which leaves the click to other
			// handlers.
			Entity vehicle = entity instanceof HitboxEntity hitbox ? hitbox.automobile() : entity;
			return vehicle instanceof AutomobileEntity ? ChargingCables.interact(player, hand, vehicle) : InteractionResult.PASS;
		});
		// Allows the break on non-server levels, for blocks that are not VehicleNetworkAccess or
		// do not require vehicle ownership, and for players with MANAGE permission; anyone else
		// sees the denial message and the break is cancelled.
		PlayerBlockBreakEvents.BEFORE.register((level, player, position, state, blockEntity) -> {
			if (!(level instanceof ServerLevel server)
					|| !(blockEntity instanceof VehicleNetworkAccess access)
					|| !access.powerworks$requiresVehicleOwnership()
					|| VehicleAccessService.permits(server, access, player.getUUID(), NetworkPermission.MANAGE)) {
				return true;
			}
			player.sendOverlayMessage(Component.translatable("message.powerworks.vehicle_access_denied"));
			return false;
		});
		// Registers the engine under ELECTRIC_ENGINE's identifier, which is the key isElectric and
		// the Momentum registration compare against.
		AutomobileEngine.BOOTSTRAP.register(ELECTRIC_ENGINE.identifier(), AutomobileEngine.of(
				0.8F,
				0.85F,
				() -> PowerworksSounds.ELECTRIC_ENGINE,
				AutomobileEngine.model(
						Identifier.fromNamespaceAndPath("powerworks", "textures/entity/automobile/engine/electric.png"),
						Identifier.fromNamespaceAndPath("powerworks", "engine/electric")
				)
		));
	}

	private static void bindIgnition() {
		var loader = FabricLoader.getInstance();
		// Both the automobility and minecraft containers must be present; if either is missing,
		// orElseThrow stops init.
		String coreVersion = loader.getModContainer("automobility").orElseThrow()
				.getMetadata().getVersion().getFriendlyString();
		String minecraft = loader.getModContainer("minecraft").orElseThrow()
				.getMetadata().getVersion().getFriendlyString();
		if (!AutomobilityCompatibility.requiresIgnition(coreVersion, minecraft)) return;
		try {
			// The class is loaded with initialize set to false, so its static setup does not run
			// here; a missing class or a link failure becomes an IllegalStateException, which
			// aborts init when the versions demand ignition.
			var lifecycle = Class.forName("io.github.foundationgames.automobility.automobile.engine.VehicleIgnition",
					false, AutomobilityBridge.class.getClassLoader());
			ignition = VehicleIgnitionBinding.bind(AutomobileEntity.class, lifecycle);
		} catch (ClassNotFoundException | LinkageError failure) {
			throw new IllegalStateException("Qualified Core ignition API is unavailable", failure);
		}
	}

	/**
	 * Without an ignition binding every vehicle may drive; with one, only vehicles that the
	 * binding reports as running may.
	 */
	public static boolean permitsTraction(AutomobileEntity vehicle) {
		return ignition == null || ignition.running(vehicle);
	}

	public static boolean hasIgnitionLifecycle() {
		return ignition != null;
	}

	public static boolean isElectric(Holder<AutomobileEngine> engine) {
		return engine != null && engine.is(ELECTRIC_ENGINE);
	}

	public static CompoundTag newEmptyBattery() {
		// A fresh battery gets a random UUID and an empty charge at the fixed capacity.
		return encodeBattery(TractionBatteryState.empty(UUID.randomUUID(), BATTERY_CAPACITY));
	}

	/**
	 * A null state maps to a null tag. The layout is version 1 with the id as a string and the
	 * capacity and stored amount as longs, which is exactly what decodeBattery checks for.
	 */
	public static CompoundTag encodeBattery(TractionBatteryState state) {
		if (state == null) return null;
		if (state.capacity() != BATTERY_CAPACITY) {
			throw new IllegalArgumentException("Unknown traction battery capacity");
		}
		CompoundTag tag = new CompoundTag();
		tag.putInt("version", 1);
		tag.putString("id", state.id().toString());
		tag.putLong("capacity", state.capacity());
		tag.putLong("stored", state.stored());
		return tag;
	}

	public static TractionBatteryState decodeBattery(CompoundTag tag) {
		// Each field must be present with its exact tag type, so the getXOr defaults below are
		// never used.
		if (tag == null
				|| !(tag.get("version") instanceof IntTag)
				|| !(tag.get("id") instanceof StringTag)
				|| !(tag.get("capacity") instanceof LongTag)
				|| !(tag.get("stored") instanceof LongTag)) {
			return null;
		}
		final UUID id;
		try {
			String value = tag.getStringOr("id", "");
			id = UUID.fromString(value);
			// This rejects ids that parse but are not in canonical form: "1-2-3-4-5" parses and
			// then prints as "00000001-0002-0003-0004-000000000005", so it yields null.
			if (!id.toString().equals(value)) return null;
		} catch (IllegalArgumentException invalidId) {
			return null;
		}
		// Any further checks happen in TractionBatteryState.load, and a rejected load becomes null
		// here.
		return TractionBatteryState.load(
				tag.getIntOr("version", -1),
				id,
				tag.getLongOr("capacity", -1L),
				tag.getLongOr("stored", -1L),
				BATTERY_CAPACITY
		).state().orElse(null);
	}

	public static CompoundTag readBattery(ValueInput input) {
		return RawBatteryData.compound(readRawBattery(input));
	}

	public static void writeBattery(ValueOutput output, CompoundTag data) {
		writeRawBattery(output, data);
	}

	public static CompoundTag batteryFromStack(ItemStack stack) {
		return RawBatteryData.compound(rawBatteryFromStack(stack));
	}

	public static void batteryToStack(ItemStack stack, CompoundTag battery) {
		rawBatteryToStack(stack, battery);
	}

	public static Tag readRawBattery(ValueInput input) {
		return RawBatteryData.read(input);
	}

	public static void writeRawBattery(ValueOutput output, Tag raw) {
		RawBatteryData.write(output, raw);
	}

	public static Tag rawBatteryFromStack(ItemStack stack) {
		return RawBatteryData.fromStack(stack);
	}

	public static void rawBatteryToStack(ItemStack stack, Tag raw) {
		RawBatteryData.toStack(stack, raw);
	}

	/**
	 * A raw tag that is not a compound, including null, decodes to null.
	 */
	public static TractionBatteryState decodeRawBattery(Tag raw) {
		return raw instanceof CompoundTag tag ? decodeBattery(tag) : null;
	}

	/**
	 * Overwrites only the four known keys and keeps any other keys of the original. For example,
	 * an original with an extra key "x" and an update to stored 500 gives a copy that still holds
	 * "x" and now has stored 500. A null original starts from an empty tag. An original that does
	 * not decode, or that has another id or capacity, throws instead.
	 */
	public static CompoundTag updateBatteryData(Tag original, TractionBatteryState after) {
		if (after == null) {
			throw new IllegalArgumentException("Missing battery update");
		}
		TractionBatteryState before = decodeRawBattery(original);
		if (original != null && (before == null
				|| !before.id().equals(after.id()) || before.capacity() != after.capacity())) {
			throw new IllegalStateException("Battery update cannot replace opaque state or its identity");
		}
		// The original is copied, so the caller's tag is not modified.
		CompoundTag merged = original instanceof CompoundTag tag ? tag.copy() : new CompoundTag();
		CompoundTag known = encodeBattery(after);
		for (String key : known.keySet()) {
			merged.put(key, known.get(key).copy());
		}
		return merged;
	}

	/**
	 * Only single-item stacks may have battery data moved to or from them.
	 */
	public static boolean canTransferStack(ItemStack stack) {
		return stack.getCount() == 1;
	}
}
