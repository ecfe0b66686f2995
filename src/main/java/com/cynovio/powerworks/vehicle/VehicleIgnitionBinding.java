/*
 * Binds once, by reflection, to a vehicle type's public instance getIgnitionState method returning
 * int, after requiring the ignition type's OFF, STARTING and RUNNING constants to be 0, 1 and 2.
 * running then invokes the handle and compares the result with 2, the value pinned for RUNNING.
 */
package com.cynovio.powerworks.vehicle;

import com.cynovio.powerworks.compat.PublicIntContract;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Immutable handle to Core's public ignition-state getter. */
public final class VehicleIgnitionBinding {
	private final MethodHandle state;

	private VehicleIgnitionBinding(MethodHandle state) {
		this.state = state;
	}

	public static VehicleIgnitionBinding bind(Class<?> vehicleType, Class<?> ignitionType) {
		PublicIntContract.require(ignitionType, "OFF", 0);
		PublicIntContract.require(ignitionType, "STARTING", 1);
		PublicIntContract.require(ignitionType, "RUNNING", 2);
		try {
			Method method = vehicleType.getMethod("getIgnitionState");
			if (method.getReturnType() != int.class || Modifier.isStatic(method.getModifiers()))
				throw new IllegalStateException("Unsupported Core ignition getter");
			// Adapting the handle to (Object)int lets running call invokeExact with a plain
			// Object. A receiver of the wrong type fails at that call.
			return new VehicleIgnitionBinding(MethodHandles.publicLookup().unreflect(method)
					.asType(MethodType.methodType(int.class, Object.class)));
		} catch (ReflectiveOperationException | LinkageError failure) {
			throw new IllegalStateException("Cannot bind Core ignition getter", failure);
		}
	}

	public boolean running(Object vehicle) {
		try {
			int current = (int) state.invokeExact(vehicle);
			return current == 2;
		} catch (Throwable failure) {
			throw new IllegalStateException("Core ignition state unavailable", failure);
		}
	}
}
