/*
 * Binds the Powerworks electric engine to Momentum's external-engine drive API by reflection. The
 * init method decides whether a drive provider applies, checks versions and contract revisions,
 * resolves method handles for the state call and its accessors, and registers the electric engine.
 * After that, state queries the bound handles on each call, validates the deceleration values and
 * hides Momentum's values while it is disabled. Without a binding, state returns DEFAULT. The
 * status field records the outcome of init for diagnostics.
 */
package com.cynovio.powerworks.compat.automobility;

import com.cynovio.powerworks.compat.DriveProviderSelection;
import com.cynovio.powerworks.compat.IntegratedCoreQualification;
import com.cynovio.powerworks.compat.MomentumCompatibility;
import com.cynovio.powerworks.compat.PublicIntContract;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

public final class MomentumDriveBridge {
	/**
	 * Returned whole while no binding exists; its coast and brake decays also replace Momentum's
	 * values whenever Momentum reports itself disabled.
	 */
	public static final State DEFAULT = new State(false, 0.008F, 0.03F, false, false, false);

	private record Binding(MethodHandle state, MethodHandle enabled, MethodHandle coast,
			MethodHandle brake, MethodHandle held, MethodHandle handbrake, MethodHandle unsafe) {
	}

	public record State(boolean enabled, float coastDecay, float brakeDecay,
			boolean brakeHeld, boolean handbrakeHeld, boolean unsafeForRecovery) {
	}

	/**
	 * Assigned only after every handle has been resolved and the engine registered, so a failed
	 * init leaves state returning DEFAULT.
	 */
	private static Binding binding;
	private static boolean rawBrakeContract;
	/**
	 * Ends as MOD_ABSENT, UNSUPPORTED_VERSION, API_UNAVAILABLE, INTEGRATED_CORE_OWNER or
	 * EXTERNAL_ENGINE_OWNER, depending on where init stops.
	 */
	private static String status = "MOD_ABSENT";
	private static boolean initialized;

	private MomentumDriveBridge() {
	}

	public static void init() {
		// Unlike AutomobilityBridge.init, a second call throws instead of returning quietly.
		if (initialized) throw new IllegalStateException("Powerworks drive provider cannot bind twice");
		initialized = true;
		FabricLoader loader = FabricLoader.getInstance();
		var momentumContainer = loader.getModContainer("momentum");
		String minecraft = loader.getModContainer("minecraft").orElseThrow()
				.getMetadata().getVersion().getFriendlyString();
		String coreVersion = loader.getModContainer("automobility").orElseThrow()
				.getMetadata().getVersion().getFriendlyString();
		boolean integrated = IntegratedCoreQualification.qualified(coreVersion, minecraft);
		var selected = DriveProviderSelection.choose(integrated, momentumContainer.isPresent());
		// With no provider selected, init returns and status stays MOD_ABSENT.
		if (selected == DriveProviderSelection.ABSENT) return;
		String momentumVersion = momentumContainer.map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse(null);
		String expected = MomentumCompatibility.legacyVersion(minecraft);
		// An integrated core skips the Momentum version check, so momentumVersion can be null past
		// this point.
		if (!integrated && !MomentumCompatibility.supports(
				momentumVersion, minecraft, ReverseDriveBridge.available(), coreVersion)) {
			status = "UNSUPPORTED_VERSION";
			throw new IllegalStateException("Powerworks electric drive needs Momentum "
					+ expected + " (external-engine API v1), or the exact shared-reverse joint build "
					+ "with its Automobility guard; installed " + momentumVersion
					+ ", shared guard available: " + ReverseDriveBridge.available());
		}
		try {
			boolean physicsOwner = integrated || MomentumCompatibility.requiresPhysicsContract(
					momentumVersion, minecraft, coreVersion);
			// A physics-owning provider needs both the shared reverse guard and PhysicsContract at
			// revision 4.
			if (physicsOwner) {
				if (!ReverseDriveBridge.available()) {
					throw new IllegalStateException("Qualified drive provider requires the shared reverse guard");
				}
				Class<?> contract = Class.forName(
						"io.github.milkucha.momentum.network.PhysicsContract", false,
						MomentumDriveBridge.class.getClassLoader());
				PublicIntContract.require(contract, "REVISION", 4);
			}
			Class<?> api = Class.forName("io.github.milkucha.momentum.api.ExternalEngineDriveApi");
			if (api.getField("API_VERSION").getInt(null) != 1) {
				throw new IllegalStateException("Unsupported Momentum external-engine API");
			}
			var lookup = MethodHandles.publicLookup();
			Method stateMethod = api.getMethod("state", AutomobileEntity.class);
			Class<?> stateType = stateMethod.getReturnType();
			// Every accessor is resolved before registerEngine runs, so a missing accessor fails
			// before the engine is registered with Momentum.
			Binding bound = new Binding(
					lookup.unreflect(stateMethod).asType(
							MethodType.methodType(Object.class, AutomobileEntity.class)),
					getter(lookup, stateType, "enabled", boolean.class),
					getter(lookup, stateType, "coastDecay", float.class),
					getter(lookup, stateType, "brakeDecay", float.class),
					getter(lookup, stateType, "brakeHeld", boolean.class),
					getter(lookup, stateType, "handbrakeHeld", boolean.class),
					getter(lookup, stateType, "unsafeForRecovery", boolean.class)
			);
			api.getMethod("registerEngine", Identifier.class)
					.invoke(null, AutomobilityBridge.ELECTRIC_ENGINE.identifier());
			binding = bound;
			rawBrakeContract = integrated || MomentumCompatibility.requiresPhysicsContract(
					momentumVersion, minecraft, coreVersion);
			status = integrated ? "INTEGRATED_CORE_OWNER" : "EXTERNAL_ENGINE_OWNER";
		} catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
			status = "API_UNAVAILABLE";
			throw new IllegalStateException("Cannot bind Momentum external-engine API v1", failure);
		}
	}

	private static MethodHandle getter(MethodHandles.Lookup lookup, Class<?> owner, String name,
			Class<?> result) throws ReflectiveOperationException {
		return lookup.unreflect(owner.getMethod(name))
				.asType(MethodType.methodType(result, Object.class));
	}

	public static String status() {
		return status;
	}

	/**
	 * Each call queries Momentum afresh, and any failure, including the validation below, is
	 * rethrown as an IllegalStateException.
	 */
	public static State state(AutomobileEntity automobile) {
		if (binding == null) return DEFAULT;
		try {
			Object raw = binding.state.invokeExact(automobile);
			boolean enabled = (boolean) binding.enabled.invokeExact(raw);
			float coast = (float) binding.coast.invokeExact(raw);
			float brake = (float) binding.brake.invokeExact(raw);
			boolean heldBrake = (boolean) binding.held.invokeExact(raw);
			boolean handbrake = (boolean) binding.handbrake.invokeExact(raw);
			boolean unsafe = (boolean) binding.unsafe.invokeExact(raw);
			// NaN, infinite and negative decays are rejected; zero is allowed.
			if (!Float.isFinite(coast) || coast < 0 || !Float.isFinite(brake) || brake < 0) {
				throw new IllegalStateException("Invalid Momentum deceleration config");
			}
			// While Momentum is disabled, the defaults 0.008 and 0.03 are exposed and the
			// handbrake reads false; the unsafe flag is passed through either way.
			float exposedCoast = enabled ? coast : DEFAULT.coastDecay;
			float exposedBrake = enabled ? brake : DEFAULT.brakeDecay;
			boolean holdsMomentumBrakeDecay = MomentumCompatibility.bridgeBrakeHeld(
					enabled, heldBrake, rawBrakeContract);
			boolean exposedHandbrake = enabled && handbrake;
			return new State(enabled, exposedCoast, exposedBrake, holdsMomentumBrakeDecay,
					exposedHandbrake, unsafe);
		} catch (Throwable failure) {
			throw new IllegalStateException("Momentum external-engine state failed", failure);
		}
	}
}
