/*
 * Makes combustion generators reachable as fluid endpoints of the P&P machine-fluid API without a
 * compile-time dependency. The constructor loads the API classes by name, caches the methods it
 * calls later, maps each fuel to its fluid constant and registers a provider proxy for the
 * generator class. When the API resolves a generator, it gets an endpoint built from a fresh
 * source proxy (only when fuel is present) and a target proxy. Both change fuel only through
 * FuelMutation objects opened with the shared authority. pull drives transfers from neighbouring
 * blocks, and close unregisters the provider through the stored handle.
 */
package com.cynovio.powerworks.compat;

import com.cynovio.powerworks.generation.CombustionGeneratorBlockEntity;
import com.cynovio.powerworks.generation.LiquidFuel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Reflective bridge exposing combustion generators as P&P machine-fluid
 * endpoints. Each source allows one extraction and rollbacks up to the
 * extracted amount.
 */
final class PumpsMachineFluidBridge implements AutoCloseable {
    /**
     * Package prefix that type() prepends to every class name it looks up.
     */
    private static final String ROOT = "dev.rosenvik.pumpsandpistons.";
    /**
     * Token handed to each beginFuelMutation and restoreExtracted call, so every fuel edit made by
     * the proxies is opened under this bridge's authority.
     */
    private final Object authority;
    private final Class<?> sourceType;
    private final Class<?> targetType;
    private final Constructor<?> endpointConstructor;
    private final Method transferBetween;
    private final Method transactionBusy;
    private final Method reservationsBusy;
    private final Method movedMl;
    private final Method closeRegistration;
    /**
     * Maps each liquid fuel except NONE to the P&P fluid constant of the same name; fromFluid
     * searches it in reverse by identity.
     */
    private final EnumMap<LiquidFuel, Object> fluids =
            new EnumMap<>(LiquidFuel.class);
    private final Object registration;

    PumpsMachineFluidBridge(final Object authority)
            throws ReflectiveOperationException {
        this.authority = authority;
        final Class<?> api = type("api.MachineFluidAccess");
        final Class<?> provider =
                type("api.MachineFluidAccess$EndpointProvider");
        final Class<?> endpoint =
                type("api.MachineFluidAccess$Endpoint");
        final Class<?> result =
                type("api.MachineFluidAccess$Result");
        sourceType = type("transfer.TransferHoseLogic$Source");
        targetType = type("transfer.TransferHoseLogic$Target");
        final Class<?> fluidType =
                type("transfer.IndustrialFluid");
        // NONE is skipped because it has no matching fluid. Any other fuel without a same-named
        // public static field on the fluid type makes getField throw NoSuchFieldException, and the
        // bridge cannot be built.
        for (final LiquidFuel fuel : LiquidFuel.values()) {
            if (fuel != LiquidFuel.NONE) {
                fluids.put(fuel, fluidType.getField(fuel.name()).get(null));
            }
        }
        endpointConstructor = endpoint.getConstructor(
                sourceType,
                targetType,
                int.class);
        transferBetween = api.getMethod(
                "transferBetween",
                BlockEntity.class,
                Direction.class,
                BlockEntity.class,
                Direction.class,
                int.class);
        transactionBusy = api.getMethod(
                "isTransactionBusy",
                BlockEntity.class);
        reservationsBusy = type("api.MachineTransferReservations")
                .getMethod("isBusy", BlockEntity.class);
        movedMl = result.getMethod("movedMl");
        closeRegistration = type("api.MachineFluidAccess$Registration")
                .getMethod("close");
        // The provider answers only resolve and the Object methods; any other interface method
        // throws UnsupportedOperationException.
        final Object providerInstance = proxy(
                provider,
                (self, method, arguments) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return objectMethod(self, method, arguments);
                    }
                    if (!method.getName().equals("resolve")) {
                        throw new UnsupportedOperationException(
                                method.toString());
                    }
                    final Object owner = arguments[0];
                    // resolve returns null for owners that are not generators, for a side argument
                    // that is not a Direction, and for a generator whose fuel endpoint is not
                    // live.
                    if (!(owner instanceof CombustionGeneratorBlockEntity
                            generator) ||
                            !(arguments[1] instanceof Direction) ||
                            !generator.liveFuelEndpoint()) {
                        return null;
                    }
                    // The source is null when the tank is empty or has no fuel type, so an empty
                    // generator can still be filled through its target but offers nothing to draw.
                    // Each resolve builds a new source proxy with its own rollback record.
                    final Object source = generator.liquidAmount() > 0 &&
                            generator.liquidFuel() != LiquidFuel.NONE ?
                            source(generator) : null;
                    // The endpoint always reports the fixed LIQUID_CAPACITY, whatever the current
                    // fill.
                    return endpointConstructor.newInstance(
                            source,
                            target(generator),
                            CombustionGeneratorBlockEntity.LIQUID_CAPACITY);
                });
        // Registration is a static call with a null receiver; the returned handle is kept so that
        // close can unregister this provider.
        registration = api.getMethod(
                "registerEndpoint",
                Class.class,
                provider).invoke(
                null,
                CombustionGeneratorBlockEntity.class,
                providerInstance);
    }

    boolean isBusy(final CombustionGeneratorBlockEntity generator)
            throws ReflectiveOperationException {
        return (boolean) reservationsBusy.invoke(null, generator);
    }

    boolean isTransactionBusy(
            final CombustionGeneratorBlockEntity generator)
            throws ReflectiveOperationException {
        return (boolean) transactionBusy.invoke(null, generator);
    }

    /*
     * Pulls fuel from adjacent P&P block entities, stopping after the first
     * one that moves anything.
     */
    void pull(final CombustionGeneratorBlockEntity generator, final int budget)
            throws ReflectiveOperationException {
        // Does nothing when the level is not a server level, when the generator's fuel endpoint is
        // not live, or while its fuel access is reserved.
        if (!(generator.getLevel() instanceof ServerLevel level) ||
                !generator.liveFuelEndpoint() ||
                generator.fuelAccessReserved()) {
            return;
        }
        // Faces are tried in Direction.values() order, so when several neighbours could supply
        // fuel, the earliest face in that order is used.
        for (final Direction faceTowardGenerator :
                Direction.values()) {
            final BlockPos position = generator.getBlockPos()
                    .relative(faceTowardGenerator);
            // getChunkNow returns null for chunks that are not loaded, so unloaded neighbours are
            // skipped and this scan does not load them.
            final LevelChunk chunk = level.getChunkSource().getChunkNow(
                    SectionPos.blockToSectionCoord(position.getX()),
                    SectionPos.blockToSectionCoord(position.getZ()));
            if (chunk == null) {
                continue;
            }
            final BlockEntity neighbor = chunk.getBlockEntity(
                    position,
                    LevelChunk.EntityCreationType.CHECK);
            // Only block entities whose block is registered under the pumps_and_pistons namespace
            // are offered a transfer.
            if (neighbor == null || neighbor.isRemoved() ||
                    !BuiltInRegistries.BLOCK.getKey(
                            neighbor.getBlockState().getBlock())
                            .getNamespace().equals("pumps_and_pistons")) {
                continue;
            }
            // Fuel moves from the neighbour into the generator. A neighbour found to the north is
            // addressed by its south face and the generator by its north face, so each side names
            // the face that touches the other.
            final Object value = transferBetween.invoke(
                    null,
                    neighbor,
                    faceTowardGenerator.getOpposite(),
                    generator,
                    faceTowardGenerator,
                    budget);
            final int moved = (int) movedMl.invoke(value);
            // Any count below zero or above the budget throws; with a budget of 100, results from
            // 0 to 100 pass and 101 throws.
            if (moved < 0 || moved > budget) {
                throw new IllegalStateException(
                        "Invalid broker transfer count");
            }
            // The loop stops after the first neighbour that moves a positive amount, so one call
            // draws from at most one neighbour; a zero result moves on to the next face.
            if (moved > 0) {
                return;
            }
        }
    }

    private Object source(
            final CombustionGeneratorBlockEntity generator) {
        return proxy(
                sourceType,
                new InvocationHandler() {
                    // rollbackDebt is the amount extracted and not yet restored, starting at 0.
                    // extractedFuel records the fuel kind taken, so restore returns that kind even
                    // if the tank's fuel has changed since.
                    private int rollbackDebt;
                    private LiquidFuel extractedFuel =
                            LiquidFuel.NONE;

                    @Override
                    public Object invoke(
                            final Object self,
                            final Method method,
                            final Object[] arguments) {
                        if (method.getDeclaringClass() ==
                                Object.class) {
                            return objectMethod(
                                    self,
                                    method,
                                    arguments);
                        }
                        return switch (method.getName()) {
                            case "fluid" -> fluids.get(
                                    generator.liquidFuel());
                            case "availableMl" ->
                                    generator.liveFuelEndpoint() ?
                                            generator.liquidAmount() : 0;
                            case "extractMl" ->
                                    extract((int) arguments[0]);
                            case "restoreMl" -> {
                                restore((int) arguments[0]);
                                yield null;
                            }
                            default -> throw new
                                    UnsupportedOperationException(
                                            method.toString());
                        };
                    }

                    // A second extraction is refused only while rollbackDebt is nonzero. An
                    // extraction that took 0, or one fully restored, leaves it at 0, and a further
                    // call is allowed.
                    private int extract(final int requested) {
                        if (rollbackDebt != 0) {
                            throw new IllegalStateException(
                                    "Repeated broker source extraction");
                        }
                        try (CombustionGeneratorBlockEntity.FuelMutation
                                     mutation = generator
                                .beginFuelMutation(authority)) {
                            // A null mutation means the generator gave no access, which is
                            // reported as 0 ml extracted.
                            if (mutation == null) {
                                return 0;
                            }
                            final LiquidFuel fuel =
                                    generator.liquidFuel();
                            final int taken = mutation.extract(
                                    fuel,
                                    requested,
                                    false);
                            // Commit happens before the debt is recorded; try-with-resources
                            // closes the mutation afterwards in every case.
                            mutation.commit();
                            extractedFuel = fuel;
                            rollbackDebt = taken;
                            return taken;
                        }
                    }

                    // Restore amounts must lie between 1 and rollbackDebt. After extracting 40,
                    // restoring 25 and then 15 succeeds and leaves a debt of 0, while restoring 41
                    // at once throws.
                    private void restore(final int amount) {
                        if (amount <= 0 ||
                                amount > rollbackDebt) {
                            throw new IllegalStateException(
                                    "Rollback exceeds this transaction's extraction");
                        }
                        try (CombustionGeneratorBlockEntity.FuelMutation
                                     mutation = generator
                                .beginFuelMutation(authority)) {
                            // Unlike extract, a missing mutation here throws, because fuel already
                            // taken could not otherwise be returned.
                            if (mutation == null) {
                                throw new IllegalStateException(
                                        "Broker source lost its reservation");
                            }
                            mutation.restoreExtracted(
                                    authority,
                                    extractedFuel,
                                    amount);
                            mutation.commit();
                            rollbackDebt -= amount;
                        }
                    }
                });
    }

    private Object target(
            final CombustionGeneratorBlockEntity generator) {
        return proxy(
                targetType,
                (self, method, arguments) -> {
                    if (method.getDeclaringClass() ==
                            Object.class) {
                        return objectMethod(
                                self,
                                method,
                                arguments);
                    }
                    // Every target method reads its first argument as a fluid; a value that
                    // matches no mapped constant becomes NONE and is refused.
                    final LiquidFuel fuel = fromFluid(
                            arguments[0]);
                    // A fuel is accepted only when the tank is empty or already holds that same
                    // fuel, so two fuels never share one tank.
                    final boolean accepts = fuel !=
                            LiquidFuel.NONE &&
                            (generator.liquidAmount() == 0 ||
                                    generator.liquidFuel() ==
                                    fuel);
                    return switch (method.getName()) {
                        case "accepts" -> accepts;
                        // Offers the free space, floored at 0, and offers 0 when the fuel is
                        // refused, the endpoint is not live or fuel access is reserved; with a
                        // capacity of 1000 and 750 stored, 250 is offered.
                        case "capacityMl" ->
                                accepts &&
                                        generator.liveFuelEndpoint() &&
                                        !generator.fuelAccessReserved() ?
                                        Math.max(0,
                                                CombustionGeneratorBlockEntity.LIQUID_CAPACITY -
                                                generator.liquidAmount()) : 0;
                        // Yields 0 when no mutation is granted; otherwise it yields the amount the
                        // mutation's insert returns, after committing.
                        case "insertMl" -> {
                            try (CombustionGeneratorBlockEntity
                                         .FuelMutation mutation = generator
                                    .beginFuelMutation(authority)) {
                                if (mutation == null) {
                                    yield 0;
                                }
                                final int value =
                                        mutation.insert(
                                                fuel,
                                                (int) arguments[1],
                                                false);
                                mutation.commit();
                                yield value;
                            }
                        }
                        default -> throw new
                                UnsupportedOperationException(
                                        method.toString());
                    };
                });
    }

    /**
     * Linear identity search over the mapped fluids; any object not found, including null, maps to
     * NONE.
     */
    private LiquidFuel fromFluid(final Object fluid) {
        for (final Map.Entry<LiquidFuel, Object> entry :
                fluids.entrySet()) {
            if (entry.getValue() == fluid) {
                return entry.getKey();
            }
        }
        return LiquidFuel.NONE;
    }

    private static Object proxy(
            final Class<?> type,
            final InvocationHandler handler) {
        return Proxy.newProxyInstance(
                type.getClassLoader(),
                new Class<?>[]{type},
                handler);
    }

    /**
     * Gives every proxy identity semantics: each is equal only to itself and hashed by identity.
     */
    private static Object objectMethod(
            final Object proxy,
            final Method method,
            final Object[] arguments) {
        return switch (method.getName()) {
            case "toString" -> "Powerworks machine-fluid adapter";
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == arguments[0];
            default -> throw new UnsupportedOperationException(
                    method.toString());
        };
    }

    /**
     * Classes are loaded without initialization, through this class's loader, so their static
     * initializers run only on first real use.
     */
    private static Class<?> type(final String suffix)
            throws ClassNotFoundException {
        return Class.forName(
                ROOT + suffix,
                false,
                PumpsMachineFluidBridge.class.getClassLoader());
    }

    /**
     * Invokes close on the stored registration handle to unregister the provider.
     */
    @Override
    public void close() throws ReflectiveOperationException {
        closeRegistration.invoke(registration);
    }
}
