/*
 * Looks up a public instance method prepareReverseDriveIntent(boolean) returning int on a vehicle
 * class. The method is bound as a MethodHandle of type (Object, boolean)int, so it can be called
 * on an untyped vehicle. find returns null only when the method is absent, and throws when it
 * exists with the wrong shape or cannot be bound. sample checks each result against two known
 * bits, and the static decoders each test one bit of that result.
 */
package com.cynovio.powerworks.vehicle;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.Nullable;

/**
 * Binds Automobility's public prepareReverseDriveIntent(boolean) method, if
 * present, and decodes its primitive flags: whether the raw brake pedal is
 * held and whether the reverse guard is waiting for release.
 */
public final class ReverseBrakeGuardBinding {

    /**
     * Bits 1 and 2 make KNOWN_FLAGS 3; a result of 3 means both are set, while 4 is rejected.
     */
    public static final int RAW_BRAKE_HELD = 1;
    public static final int WAITING_FOR_RELEASE = 2;

    private static final int KNOWN_FLAGS = RAW_BRAKE_HELD | WAITING_FOR_RELEASE;

    private final MethodHandle sample;

    private ReverseBrakeGuardBinding(MethodHandle sample) {
        this.sample = sample;
    }

    /** Returns null when the vehicle type has no such method. */
    @Nullable
    public static ReverseBrakeGuardBinding find(Class<?> vehicleType) {
        Method sampleMethod;
        try {
            // getMethod finds only public methods, including inherited ones.
            sampleMethod = vehicleType.getMethod(
                "prepareReverseDriveIntent",
                boolean.class
            );
        } catch (NoSuchMethodException legacy) {
            return null;
        }

        try {
            // publicLookup can unreflect only publicly accessible members; an access failure is
            // wrapped below.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            if (sampleMethod.getReturnType() != int.class
                || Modifier.isStatic(sampleMethod.getModifiers())) {
                throw new IllegalStateException(
                    "Unsupported Automobility shared reverse guard signature"
                );
            }
            // asType widens the receiver to Object so the invokeExact call in sample matches the
            // handle type exactly. A vehicle of another class fails there with a cast error.
            return new ReverseBrakeGuardBinding(
                lookup.unreflect(sampleMethod)
                    .asType(MethodType.methodType(
                        int.class,
                        Object.class,
                        boolean.class
                    ))
            );
        } catch (ReflectiveOperationException | LinkageError failure) {
            throw new IllegalStateException("Cannot bind Automobility shared reverse guard", failure);
        }
    }

    /** Invoke the guard on the vehicle; rejects unknown flag bits. */
    public int sample(Object vehicle, boolean additionalBrakeHeld) {
        try {
            int flags = (int) sample.invokeExact(vehicle, additionalBrakeHeld);
            if ((flags & ~KNOWN_FLAGS) != 0) {
                throw new IllegalStateException("Unsupported Automobility shared reverse guard flags: " + flags);
            }
            return flags;
        } catch (Throwable failure) {
            throw new IllegalStateException(
                "Automobility shared reverse guard preparation failed",
                failure
            );
        }
    }

    public static boolean rawBrakePedalHeld(int flags) {
        return (flags & RAW_BRAKE_HELD) != 0;
    }

    public static boolean waitingForRelease(int flags) {
        return (flags & WAITING_FOR_RELEASE) != 0;
    }
}
