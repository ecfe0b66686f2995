/*
 * Links the combustion generator's liquid tank to an optional fuel mod through reflection, by
 * three paths: a sneak-use hook that moves fuel between the tank and a held jerry can, a per-tick
 * pull from a neighbouring pumpjack, refinery or fuel pump, and, on versions that use the machine
 * API, a broker that does the pulling and can reserve the tank. initializeApi does its work only
 * while state is UNINITIALIZED, and the public entry points call it before acting. Any reflective
 * failure goes through disable, which clears api and machineFluids so later calls treat the
 * integration as off. Each transfer simulates first, then performs inside a FuelMutation from the
 * generator, which is committed only after every check passes.
 */
package com.cynovio.powerworks.compat;

import com.cynovio.powerworks.generation.CombustionGeneratorBlockEntity;
import com.cynovio.powerworks.generation.LiquidFuel;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional Pumps &amp; Pistons fuels exchanged as integer millilitres.
 */
public final class PumpsFuelBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("powerworks/pumps-fuels");
    private static final String MOD_ID = "pumps_and_pistons";
    /**
     * Upper bound for a can's amount: amount() rejects readings above it, and drainIntoCan asks
     * the tank for at most this minus what the can already holds.
     */
    private static final int CAN_CAPACITY = 20_000;
    /**
     * Passed to the broker as its per-tick limit and also caps each direct pull from a neighbour.
     */
    private static final int PULL_ML_PER_TICK = 100;
    /**
     * Neighbours are scanned in this order, and the first one that delivers fuel ends the tick.
     */
    private static final Direction[] SIDES = Direction.values();

    /**
     * Non-null means the API is bound; callers copy it into a local because disable can clear it
     * at any time.
     */
    private static volatile Api api;
    /**
     * Set only for versions that use the machine API; when present, tick hands all pulling to it
     * and the reservation checks consult it.
     */
    private static volatile PumpsMachineFluidBridge machineFluids;
    /** Token identifying the machine-fluid broker. */
    private static final Object BROKER_AUTHORITY = new Object();
    /**
     * Holds UNINITIALIZED, MOD_ABSENT, UNSUPPORTED_VERSION, ACTIVE, ACTIVE_MACHINE_FLUID_ACCESS or
     * API_UNAVAILABLE; only the first lets initializeApi run again.
     */
    private static volatile String state = "UNINITIALIZED";
    /**
     * Guarded by the synchronized init, so repeated init calls register the callback once.
     */
    private static boolean registered;

    private PumpsFuelBridge() {
    }

    /** Registers the interaction hook before optional-dependency resolution. */
    public static synchronized void init() {
        if (registered) {
            return;
        }
        registered = true;
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Only sneaking non-spectators holding something get past here, so tryInteract, when
            // reached from this hook, sees the shift key down and drains the tank into the can.
            if (player.isSpectator() || !player.isShiftKeyDown() || player.getItemInHand(hand).isEmpty()) {
                return InteractionResult.PASS;
            }
            if (!(level.getBlockEntity(hit.getBlockPos()) instanceof CombustionGeneratorBlockEntity generator)) {
                return InteractionResult.PASS;
            }
            // PASS when the item is not a recognised can lets other handlers act; a true result
            // consumes the click even if nothing moved.
            if (!generator.liquid() || !tryInteract(generator, player, hand)) {
                return InteractionResult.PASS;
            }
            return InteractionResult.SUCCESS;
        });
        // Resolves the state at registration rather than waiting for the first interaction or
        // tick.
        initializeApi();
    }

    /** Validates the optional API once, degrading safely if it cannot be bound. */
    public static boolean available() {
        initializeApi();
        return api != null;
    }

    /** Reports the current compatibility state. */
    public static String status() {
        initializeApi();
        return state;
    }

    private static synchronized void initializeApi() {
        // Any earlier outcome, including API_UNAVAILABLE, is final; a failed bind is not retried.
        if (!state.equals("UNINITIALIZED")) {
            return;
        }
        FabricLoader loader = FabricLoader.getInstance();
        Optional<ModContainer> mod = loader.getModContainer(MOD_ID);
        if (mod.isEmpty()) {
            state = "MOD_ABSENT";
            return;
        }
        // Version strings are compared exactly, so the friendly form must match the compatibility
        // tables character for character.
        String minecraft = loader.getModContainer("minecraft").orElseThrow().getMetadata().getVersion().getFriendlyString();
        String version = mod.get().getMetadata().getVersion().getFriendlyString();
        // If this throws, state is still UNINITIALIZED and the next caller runs the whole check
        // again.
        PumpsUnifiedIntegration.requireCurrentPairIfCandidate(version);
        // Computed before the support check; it cannot contradict it, because supports accepts
        // every pair that usesMachineApi accepts.
        boolean machineApi = PumpsFuelCompatibility.usesMachineApi(minecraft, version);
        if (!PumpsFuelCompatibility.supports(minecraft, version)) {
            state = "UNSUPPORTED_VERSION";
            LOGGER.warn("Optional P&P fuel integration disabled for P&P {} / Minecraft {}", version, minecraft);
            return;
        }
        try {
            // Building Api resolves every class and method, so any missing member fails here
            // rather than mid-transfer.
            api = new Api();
            if (machineApi) {
                machineFluids = new PumpsMachineFluidBridge(BROKER_AUTHORITY);
            }
            state = machineApi ? "ACTIVE_MACHINE_FLUID_ACCESS" : "ACTIVE";
            LOGGER.info("Optional P&P millilitre integration enabled for {}", version);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            disable(failure);
            // For a qualified pair the failure is fatal: the integration is already disabled, then
            // the exception propagates to whichever public method triggered initialisation.
            if (PumpsUnifiedPairQualification.candidate(version)) {
                throw new IllegalStateException(
                    "Qualified unified pair did not bind the machine-fluid API",
                    failure
                );
            }
        }
    }

    /** Disables both integration paths after an API failure. */
    private static void disable(Throwable failure) {
        // Fields are cleared before closing, so a close that throws still leaves everything
        // disabled; its error is attached to the original as suppressed.
        PumpsMachineFluidBridge previous = machineFluids;
        machineFluids = null;
        api = null;
        state = "API_UNAVAILABLE";
        if (previous != null) {
            try {
                previous.close();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError closeFailure) {
                failure.addSuppressed(closeFailure);
            }
        }
        LOGGER.error("Optional P&P fuel integration disabled after an API failure", failure);
    }

    /** Rejects internal ingress while any P&P transfer holds this tank. */
    public static boolean isReserved(CombustionGeneratorBlockEntity generator) {
        initializeApi();
        PumpsMachineFluidBridge selected = machineFluids;
        if (selected == null) {
            return false;
        }
        try {
            return selected.isBusy(generator);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // A failing bridge counts as busy for this call, blocking ingress rather than allowing
            // it; later calls return false because the bridge is gone.
            disable(failure);
            return true;
        }
    }

    /** Whether a P&P machine-fluid transaction currently holds this tank. */
    public static boolean isTransactionReserved(CombustionGeneratorBlockEntity generator) {
        initializeApi();
        PumpsMachineFluidBridge selected = machineFluids;
        if (selected == null) {
            return false;
        }
        try {
            return selected.isTransactionBusy(generator);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disable(failure);
            return true;
        }
    }

    /** True only for the broker authority while a transaction holds the tank. */
    public static boolean authorizesBrokerMutation(
        Object authority,
        CombustionGeneratorBlockEntity generator
    ) {
        // The identity test runs first, so any other object is refused without touching the
        // bridge.
        return authority == BROKER_AUTHORITY
            && machineFluids != null
            && isTransactionReserved(generator);
    }

    /** Moves fuel between the tank and a P&P can; sneaking drains into the can, otherwise the can is emptied. */
    public static boolean tryInteract(
        CombustionGeneratorBlockEntity generator,
        Player player,
        InteractionHand hand
    ) {
        ItemStack held = player.getItemInHand(hand);
        Can can = identify(held);
        // These are the only false results; every later outcome returns true so the click counts
        // as handled.
        if (!generator.liquid() || can == null) {
            return false;
        }
        // Client side, off-thread, cross-dimension or removed-tank calls are swallowed without
        // changing anything.
        if (player.isSpectator() || !(generator.getLevel() instanceof ServerLevel level)
            || player.level() != level || !level.getServer().isSameThread() || generator.isRemoved()) {
            return true;
        }
        if (!available()) {
            player.sendOverlayMessage(Component.translatable("message.powerworks.pumps_fuel_unavailable"));
            return true;
        }
        // A null mutation means the tank cannot be changed now; the try-with-resources closes the
        // mutation on every path, and commit runs only after a transfer returns normally.
        try (CombustionGeneratorBlockEntity.FuelMutation mutation =
                 generator.beginFuelMutation(null)) {
            if (mutation == null) {
                player.sendOverlayMessage(Component.translatable("message.powerworks.pumps_fuel_no_transfer"));
                return true;
            }
            Api selected = api;
            // Rechecks the item class as well as the registry id before any reflective call on the
            // item.
            if (!selected.validCan(held, can)) {
                return true;
            }
            // Taken before the transfer, so draining into an empty can still reports the tank's
            // fuel even if the tank ends up empty.
            LiquidFuel movedFuel = can == Can.EMPTY ? generator.liquidFuel() : can.fuel;
            ItemStack original = held.copy();
            int moved;
            try {
                moved = player.isShiftKeyDown()
                    ? drainIntoCan(selected, generator, mutation, player, hand, held, can)
                    : fillFromCan(selected, mutation, player, hand, held, can);
                mutation.commit();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                // Puts the untouched copy back in the hand and rethrows without committing; the
                // outer catch then disables the integration.
                player.setItemInHand(hand, original);
                player.getInventory().setChanged();
                throw failure;
            }
            player.sendOverlayMessage(moved > 0
                ? Component.translatable(
                    "message.powerworks.pumps_fuel_moved",
                    moved,
                    Component.translatable("fuel.powerworks." + movedFuel.name().toLowerCase(Locale.ROOT))
                )
                : Component.translatable("message.powerworks.pumps_fuel_no_transfer"));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            disable(failure);
            player.sendOverlayMessage(Component.translatable("message.powerworks.pumps_fuel_unavailable"));
        }
        return true;
    }

    /** Fills the tank from a single recognised, non-empty can. */
    private static int fillFromCan(
        Api selected,
        CombustionGeneratorBlockEntity.FuelMutation mutation,
        Player player,
        InteractionHand hand,
        ItemStack held,
        Can can
    ) throws ReflectiveOperationException {
        // Empty cans and stacked cans yield nothing, since the consume and set calls act on a
        // single stack.
        if (can == Can.EMPTY || held.getCount() != 1) {
            return 0;
        }
        int before = selected.amount(held, can);
        // Simulated insert of the can's whole content, returning how much the tank would accept.
        int request = mutation.insert(can.fuel, before, true);
        if (can == Can.CRUDE) {
            // Crude moves in multiples of 10 ml: an acceptance of 1237 becomes 1230, and one of 7
            // becomes 0 and aborts.
            request -= request % 10;
        }
        if (request <= 0) {
            return 0;
        }
        // Consumption is applied to a copy; the held stack stays unchanged until both checks below
        // pass.
        ItemStack prepared = held.copy();
        (can == Can.CRUDE ? selected.crudeConsume : selected.refinedConsume)
            .invoke(held.getItem(), prepared, request);
        int removed = before - selected.amount(prepared, can);
        // The item's own amount reading must drop by exactly the requested amount, otherwise the
        // tank would gain fuel the can did not lose.
        if (removed != request) {
            throw new IllegalStateException("P&P can consumption disagrees with its amount API");
        }
        // Throwing on a mismatch skips the caller's commit and restores the original stack there.
        int inserted = mutation.insert(can.fuel, removed, false);
        if (inserted != removed) {
            throw new IllegalStateException("Fuel target changed after simulation");
        }
        player.setItemInHand(hand, prepared);
        player.getInventory().setChanged();
        return inserted;
    }

    /** Fills an empty can or one of the strictly matching fuel type. */
    private static int drainIntoCan(
        Api selected,
        CombustionGeneratorBlockEntity generator,
        CombustionGeneratorBlockEntity.FuelMutation mutation,
        Player player,
        InteractionHand hand,
        ItemStack held,
        Can can
    ) throws ReflectiveOperationException {
        LiquidFuel fuel = generator.liquidFuel();
        // Nothing moves from an empty tank or into a can holding a different fuel.
        if (fuel == LiquidFuel.NONE || (can != Can.EMPTY && can.fuel != fuel)) {
            return 0;
        }
        if (held.getCount() != 1) {
            return 0;
        }
        int before = can == Can.EMPTY ? 0 : selected.amount(held, can);
        // Asks only for the can's free room: a can holding 15000 ml requests at most 5000.
        int requested = mutation.extract(fuel, CAN_CAPACITY - before, true);
        if (fuel == LiquidFuel.CRUDE) {
            // Same 10 ml rounding for crude as in fillFromCan.
            requested -= requested % 10;
        }
        if (requested <= 0) {
            return 0;
        }
        // Looks the Can constant up by the LiquidFuel name; NONE was rejected above, so only fuels
        // with a matching constant arrive here.
        Can resultCan = Can.fromFuel(fuel);
        ItemStack prepared;
        // An empty can is replaced by a new stack from the mod's factory; a partly filled can is
        // copied and its amount set to before plus requested.
        if (can == Can.EMPTY) {
            prepared = fuel == LiquidFuel.CRUDE
                ? (ItemStack) selected.crudeCanFor.invoke(null, requested)
                : (ItemStack) selected.canFor.invoke(null, selected.fuelType(fuel), requested);
        } else {
            prepared = held.copy();
            (can == Can.CRUDE ? selected.crudeSet : selected.refinedSet)
                .invoke(null, prepared, before + requested);
        }
        // The new stack must be non-empty, be the right can type, and read back exactly the added
        // amount before the tank is touched.
        if (prepared.isEmpty()
            || !selected.validCan(prepared, resultCan)
            || selected.amount(prepared, resultCan) - before != requested) {
            throw new IllegalStateException("P&P can factory did not preserve the requested amount");
        }
        // The real extraction must equal the simulation; a difference throws before commit, so the
        // tank change is dropped.
        int extracted = mutation.extract(fuel, requested, false);
        if (extracted != requested) {
            throw new IllegalStateException("Fuel source changed after simulation");
        }
        player.setItemInHand(hand, prepared);
        player.getInventory().setChanged();
        return extracted;
    }

    /** Pulls at most 100 ml per server tick through the broker or from one adjacent P&P machine. */
    public static void tick(CombustionGeneratorBlockEntity generator) {
        // Skips liquid-less, disabled, removed or full generators, client or off-thread calls, and
        // an unavailable integration.
        if (!generator.liquid()
            || !generator.enabled()
            || generator.isRemoved()
            || generator.liquidAmount() >= CombustionGeneratorBlockEntity.LIQUID_CAPACITY
            || !(generator.getLevel() instanceof ServerLevel level)
            || !level.getServer().isSameThread()
            || !available()) {
            return;
        }
        Api selected = api;
        try {
            PumpsMachineFluidBridge broker = machineFluids;
            // When the broker exists it does all pulling, and neighbouring machines are never
            // scanned directly.
            if (broker != null) {
                broker.pull(generator, PULL_ML_PER_TICK);
                return;
            }
            try (CombustionGeneratorBlockEntity.FuelMutation mutation =
                     generator.beginFuelMutation(null)) {
                if (mutation == null) {
                    return;
                }
                for (Direction side : SIDES) {
                    BlockPos pos = generator.getBlockPos().relative(side);
                    // Block coordinates shift right by 4 to get chunk coordinates; getChunkNow
                    // returns null for unloaded chunks, so no chunk is loaded.
                    LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                    BlockEntity donor = chunk == null
                        ? null
                        : chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
                    if (donor == null || donor.isRemoved()) {
                        continue;
                    }
                    // The opposite side is the donor's face that touches the generator, which
                    // matters for the per-face refinery calls.
                    Source source = selected.source(donor, side.getOpposite());
                    if (source == null) {
                        continue;
                    }
                    // Simulated insert of the smaller of 100 ml and the donor's stock: a donor
                    // holding 40 ml gives a request of at most 40.
                    int request = mutation.insert(source.fuel, Math.min(PULL_ML_PER_TICK, source.available()), true);
                    if (request <= 0) {
                        continue;
                    }
                    int extracted = source.extract(request);
                    // A negative count, or one larger than asked, would unbalance the restore
                    // bookkeeping, so it disables the integration.
                    if (extracted < 0 || extracted > request) {
                        throw new IllegalStateException("Invalid P&P extraction amount");
                    }
                    if (extracted == 0) {
                        continue;
                    }
                    // Tracks millilitres taken from the donor but not yet in the tank; the finally
                    // block gives back whatever remains if anything throws.
                    int outstanding = extracted;
                    try {
                        int inserted = mutation.insert(source.fuel, extracted, false);
                        // On a partial insert the surplus is returned at once; for example 60
                        // extracted and 45 inserted restores 15 and leaves 45 outstanding until
                        // the commit succeeds.
                        if (inserted < extracted) {
                            source.restore(extracted - inserted);
                            outstanding = inserted;
                        }
                        if (inserted > 0) {
                            mutation.commit();
                            outstanding = 0;
                            // Only one donor is drained per tick; if the commit throws,
                            // outstanding still covers the inserted amount and it is restored.
                            return;
                        }
                    } finally {
                        if (outstanding > 0) {
                            source.restore(outstanding);
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            disable(failure);
        }
    }

    /** Classifies a stack by its P&P jerry can item id. */
    private static Can identify(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        // Classification is by registry id alone; Api.validCan adds the class check.
        return switch (BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()) {
            case "pumps_and_pistons:empty_jerry_can" -> Can.EMPTY;
            case "pumps_and_pistons:crude_oil_jerry_can" -> Can.CRUDE;
            case "pumps_and_pistons:gasoline_jerry_can" -> Can.PETROL;
            case "pumps_and_pistons:diesel_jerry_can" -> Can.DIESEL;
            default -> null;
        };
    }

    /** Bounded Powerworks-side classification of a P&P can item. */
    private enum Can {
        EMPTY(LiquidFuel.NONE),
        CRUDE(LiquidFuel.CRUDE),
        PETROL(LiquidFuel.PETROL),
        DIESEL(LiquidFuel.DIESEL);

        final LiquidFuel fuel;

        Can(LiquidFuel fuel) {
            this.fuel = fuel;
        }

        static Can fromFuel(LiquidFuel fuel) {
            // Works only because these constant names match LiquidFuel names, for example CRUDE to
            // CRUDE.
            return valueOf(fuel.name());
        }
    }

    /**
     * Reflective handles to the P&P API; construction fails if any class or member is missing.
     */
    private static final class Api {
        /**
         * Package prefix joined with each suffix passed to type.
         */
        private static final String ROOT = "dev.rosenvik.pumpsandpistons.";

        final Class<?> refined = type("FuelCanItem");
        final Class<?> crude = type("CrudeOilCanItem");
        final Class<?> empty = type("EmptyFuelCanItem");
        final Class<?> fuelType = type("FuelType");
        final Class<?> industrial = type("transfer.IndustrialFluid");
        final Class<?> pumpjack = type("block.entity.PumpjackBlockEntity");
        final Class<?> refinery = type("block.entity.CompactRefineryBlockEntity");
        final Class<?> pump = type("block.entity.FuelPumpBlockEntity");

        final Method refinedAmount = refined.getMethod("amountMl", ItemStack.class);
        final Method crudeAmount = crude.getMethod("amountMl", ItemStack.class);
        final Method refinedConsume = refined.getMethod("consume", ItemStack.class, int.class);
        final Method crudeConsume = crude.getMethod("consume", ItemStack.class, int.class);
        final Method refinedSet = refined.getMethod("setAmount", ItemStack.class, int.class);
        final Method crudeSet = crude.getMethod("setAmount", ItemStack.class, int.class);
        final Method canFor = type("PumpsAndPistons").getMethod("canFor", fuelType, int.class);
        final Method crudeCanFor = type("PumpsAndPistons").getMethod("crudeCanFor", int.class);
        final Method jackAmount = pumpjack.getMethod("crudeAmountMl");
        final Method jackExtract = pumpjack.getMethod("extractTransferredCrudeMl", int.class);
        final Method jackRestore = pumpjack.getMethod("restoreTransferredCrudeMl", int.class);
        final Method refineryType = refinery.getMethod("transferredFluidAt", Direction.class);
        final Method refineryAmount = refinery.getMethod("transferredAmountMl", Direction.class);
        final Method refineryExtract = refinery.getMethod("extractTransferredMl", Direction.class, int.class);
        final Method refineryRestore = refinery.getMethod("restoreTransferredMl",
            Direction.class, industrial, int.class);
        final Method pumpType = pump.getMethod("fuelType");
        final Method pumpCanDispense = pump.getMethod("canDispenseStoredFuel");
        final Method pumpAmount = pump.getMethod("amountMl");
        final Method pumpExtract = pump.getMethod("extractForRefuel", int.class);
        final Method pumpRestore = pump.getMethod("restoreTransferredFuel", fuelType, int.class);
        final Method canBusy = type("PumpCanTransferManager").getMethod("isPumpBusy", pump);
        final Method vehicleBusy = type("FuelPumpVehicleIntegration").getMethod("isPumpBusy", pump);
        final Method hoseBusy = type("transfer.TransferHoseManager").getMethod("isPumpBusy", pump);

        /**
         * Field initialisers run in declaration order during construction, so the first missing
         * class or method throws from here.
         */
        Api() throws ReflectiveOperationException {
        }

        /** Resolves a P&P class without initialising it. */
        static Class<?> type(String suffix) throws ClassNotFoundException {
            // Passing false avoids running the mod's static initialisers merely to check that a
            // class exists.
            return Class.forName(ROOT + suffix, false, PumpsFuelBridge.class.getClassLoader());
        }

        /**
         * Requires both the registry id and the item class; PETROL and DIESEL cans share the
         * refined class.
         */
        boolean validCan(ItemStack stack, Can can) {
            if (identify(stack) != can) {
                return false;
            }
            return switch (can) {
                case EMPTY -> empty.isInstance(stack.getItem());
                case CRUDE -> crude.isInstance(stack.getItem());
                default -> refined.isInstance(stack.getItem());
            };
        }

        int amount(ItemStack stack, Can can) throws ReflectiveOperationException {
            // The amount method is invoked on the item with the stack as argument; readings
            // outside 0 to CAN_CAPACITY throw.
            int amount = (Integer) (can == Can.CRUDE ? crudeAmount : refinedAmount).invoke(stack.getItem(), stack);
            if (amount < 0 || amount > CAN_CAPACITY) {
                throw new IllegalStateException("Invalid P&P can amount");
            }
            return amount;
        }

        Object fuelType(LiquidFuel fuel) throws ReflectiveOperationException {
            // PETROL maps to the GASOLINE constant and any other fuel to DIESEL; drainIntoCan
            // calls this only for non-crude fuel.
            return fuelType.getField(fuel == LiquidFuel.PETROL ? "GASOLINE" : "DIESEL").get(null);
        }

        Source source(BlockEntity donor, Direction face) throws ReflectiveOperationException {
            String entityId = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(donor.getType()).toString();
            // Each donor must match both the class and its registry id; the last argument picks
            // the call shape used by Source: 0 pumpjack, 1 refinery, 2 fuel pump.
            if (pumpjack.isInstance(donor) && entityId.equals("pumps_and_pistons:pumpjack")) {
                return new Source(LiquidFuel.CRUDE, donor, face, null, jackAmount, jackExtract, jackRestore, 0);
            }
            if (refinery.isInstance(donor) && entityId.equals("pumps_and_pistons:compact_refinery")) {
                // The refinery reports its fluid per face; a non-enum result or a name that parses
                // to NONE offers nothing.
                Object type = refineryType.invoke(donor, face);
                if (type instanceof Enum<?> value) {
                    LiquidFuel fuel = LiquidFuel.parse(value.name());
                    return fuel == LiquidFuel.NONE
                        ? null
                        : new Source(fuel, donor, face, type, refineryAmount, refineryExtract, refineryRestore, 1);
                }
                return null;
            }
            if (pump.isInstance(donor) && entityId.equals("pumps_and_pistons:fuel_pump")) {
                // A pump must be able to dispense stored fuel and be idle for cans, vehicles and
                // hoses, so this pull never competes with those transfers.
                if (!(Boolean) pumpCanDispense.invoke(donor)
                    || (Boolean) canBusy.invoke(null, donor)
                    || (Boolean) vehicleBusy.invoke(null, donor)
                    || (Boolean) hoseBusy.invoke(null, donor)) {
                    return null;
                }
                Object type = pumpType.invoke(donor);
                if (type instanceof Enum<?> fuelValue) {
                    // Maps the mod's GASOLINE name to PETROL; any other name offers nothing.
                    LiquidFuel fuel = switch (fuelValue.name()) {
                        case "GASOLINE" -> LiquidFuel.PETROL;
                        case "DIESEL" -> LiquidFuel.DIESEL;
                        default -> LiquidFuel.NONE;
                    };
                    if (fuel != LiquidFuel.NONE) {
                        return new Source(fuel, donor, face, type, pumpAmount, pumpExtract, pumpRestore, 2);
                    }
                }
            }
            return null;
        }
    }

    /** Reflective view of an adjacent P&P fuel donor; {@code kind} selects the call shape. */
    private record Source(
        LiquidFuel fuel,
        Object tank,
        Direction face,
        Object originalType,
        Method amount,
        Method extract,
        Method restore,
        int kind
    ) {
        int available() throws ReflectiveOperationException {
            // Kind 1 passes the face, since the refinery tracks amounts per face; the other kinds
            // take no argument.
            return (Integer) (kind == 1 ? amount.invoke(tank, face) : amount.invoke(tank));
        }

        int extract(int ml) throws ReflectiveOperationException {
            return (Integer) (kind == 1 ? extract.invoke(tank, face, ml) : extract.invoke(tank, ml));
        }

        /**
         * originalType is the donor's own fluid enum, so a restore returns the same fluid; the
         * pumpjack restore takes only the amount.
         */
        void restore(int ml) throws ReflectiveOperationException {
            if (kind == 1) {
                restore.invoke(tank, face, originalType, ml);
            } else if (kind == 2) {
                restore.invoke(tank, originalType, ml);
            } else {
                restore.invoke(tank, ml);
            }
        }
    }
}
