/*
 * Runs a combustion generator that burns either item fuel from five slots or a single liquid in a
 * tank, and hands the energy to the power network through an offer-and-commit exchange. Each
 * round, prepareOffer snapshots the fuel, residual energy, revisions and block state and opens an
 * offer. The dispatch is then checked against that snapshot by validateEnergyUsed, and
 * commitEnergyUsed burns the fuel. publishEnergyUsed applies the deferred dirty marking and LIT
 * change. Tank changes go through a single FuelMutation that rolls back unless committed. On the
 * coal generator in AUTO backup mode, evaluateBackupContext must run in the same tick before the
 * offer, or nothing is offered.
 */
package com.cynovio.powerworks.generation;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.access.NetworkAccessService;
import com.cynovio.powerworks.access.NetworkBinding;
import com.cynovio.powerworks.access.NetworkPermission;
import com.cynovio.powerworks.access.NetworkRegistry;
import com.cynovio.powerworks.access.NetworkSavedData;
import com.cynovio.powerworks.block.PowerNodeBlock;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.compat.PumpsFuelBridge;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * One class serves both variants: liquid() picks the tank path, and otherwise the item slots are
 * burned. It is also a sided container for hoppers and the menu, and its energy only leaves
 * through an offer that is later committed or aborted.
 */
public class CombustionGeneratorBlockEntity extends PowerNodeBlockEntity
        implements WorldlyContainer, MenuProvider {
    /**
     * Tank limit in millilitres. insert never fills past it, and loading clamps saved amounts into
     * 0..8000.
     */
    public static final int LIQUID_CAPACITY = 8_000;
    /**
     * Slot indices handed to automation. getSlotsForFace returns a clone, so callers cannot alter
     * this shared array.
     */
    private static final int[] FUEL_SLOTS = {0, 1, 2, 3, 4};

    private final NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);
    /**
     * Energy already paid for by burned fuel but not yet delivered. Loading clamps it to 0..11 for
     * liquid and 0..287999 for coal, which is one below a coal block's 288000.
     */
    private long residualEnergy;
    private LiquidFuel liquidFuel = LiquidFuel.NONE;
    private int liquidAmount;
    /**
     * Fuel units burned by the latest commit. It is shown by showMeter and saved, and it is reset
     * when an offer is prepared or the network stops.
     */
    private long lastFuelUnits;
    private long offered;
    /**
     * The sampled fields are a snapshot taken by prepareOffer. validateEnergyUsed compares them
     * with the live state, so any change between offer and commit throws instead of burning the
     * wrong fuel.
     */
    private long sampledUnits;
    private long sampledEnergyPerUnit = 1;
    private int sampledSlot = -1;
    /**
     * Bumped on every committed change to the tank, the burned slots or the residual energy, and
     * on load. An offer is rejected if it moved since sampledRevision was taken.
     */
    private long fuelRevision;
    private long sampledRevision;
    private long sampledResidual;
    private LiquidFuel sampledFuel = LiquidFuel.NONE;
    private ItemStack sampledStack = ItemStack.EMPTY;
    /**
     * True from prepareOffer until commit or abort. While it is set, fuel mutations, backup
     * reconfiguration and backup evaluation are refused.
     */
    private boolean offerOpen;
    /**
     * Set by commitEnergyUsed together with the dirty and lit flags, and cleared by
     * publishEnergyUsed. While pending, validateEnergyUsed throws and configureBackup refuses.
     */
    private boolean energyPublicationPending;
    private boolean energyPublicationDirty;
    private boolean energyPublicationLit;
    /**
     * The single open FuelMutation, or null. beginFuelMutation refuses a second one while this is
     * set.
     */
    private FuelMutation mutation;
    /**
     * Suffix of the status.powerworks.generator translation key shown by showMeter; it is also
     * saved.
     */
    private String status = "no_fuel";

    private CoalBackupControl.Config backupConfig = CoalBackupControl.DEFAULT;
    /**
     * backupRevision counts settings changes and backupContextRevision counts changes in the
     * observed battery. prepareOffer samples both, and validateEnergyUsed throws if either moved.
     */
    private long backupRevision;
    private long backupContextRevision;
    private long sampledBackupRevision;
    private long sampledBackupContextRevision;
    /**
     * Game time of the last evaluateBackupContext, or -1. backupRunning requires it to equal the
     * current tick: a context evaluated at tick 100 no longer counts at tick 101.
     */
    private long backupContextTick = -1;
    /**
     * Latch from CoalBackupControl, kept across saves. Its flips are recorded in
     * backupPersistenceDirty until publishEnergyUsed marks the block entity changed.
     */
    private boolean backupLatched;
    /**
     * Set when saved settings fail to load or were saved as invalid. It blocks generation until
     * configureBackup succeeds.
     */
    private boolean backupInvalid;
    private boolean backupPersistenceDirty;
    private BlockState sampledBackupGeneratorState;
    private CoalBackupControl.Context backupContext = CoalBackupControl.Context.MISSING;
    private CoalBackupControl.Status backupStatus = CoalBackupControl.Status.MANUAL;
    private PowerNodeBlockEntity backupBattery;
    private NetworkBinding backupBatteryBinding;
    private long backupBatteryEnergy;
    private long backupBatteryCapacity;

    public CombustionGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public boolean liquid() {
        return kind() == PowerNodeBlock.Kind.FUEL_GENERATOR;
    }

    public String statusKey() {
        return status;
    }

    public LiquidFuel liquidFuel() {
        return liquidFuel;
    }

    public int liquidAmount() {
        return liquidAmount;
    }

    /**
     * Per-tick cap passed to FuelCombustion: 128 for liquid, 32 for coal.
     */
    public long maxOutput() {
        return liquid() ? 128L : 32L;
    }

    /**
     * Hook for subclasses. A non-null result becomes the status, and prepareOffer offers zero.
     */
    protected String productionBlockReason() {
        return null;
    }

    public boolean enabled() {
        return getBlockState().getValue(CombustionGeneratorBlock.ENABLED);
    }

    public boolean backupEligible() {
        return getBlockState().getBlock() == Powerworks.COAL_GENERATOR;
    }

    public CoalBackupControl.Config backupConfig() {
        // Generators that are not the coal generator report the default settings whatever this
        // field holds.
        return backupEligible() ? backupConfig : CoalBackupControl.DEFAULT;
    }

    public long backupRevision() {
        return backupRevision;
    }

    public CoalBackupControl.Context backupContext() {
        return backupContext;
    }

    public CoalBackupControl.Status backupStatus() {
        // A disabled state outranks invalid settings, which outrank the last evaluated status.
        return !enabled() ? CoalBackupControl.Status.DISABLED
                : backupInvalid ? CoalBackupControl.Status.INVALID_SETTINGS : backupStatus;
    }

    public BlockPos backupBatteryPos() {
        return backupBattery == null ? null : backupBattery.getBlockPos();
    }

    public long backupBatteryEnergy() {
        return backupBatteryEnergy;
    }

    public long backupBatteryCapacity() {
        return backupBatteryCapacity;
    }

    public boolean deferGeneration() {
        return backupEligible() && backupConfig.mode() == CoalBackupControl.Mode.AUTO;
    }

    /**
     * Every condition must hold, including a context evaluated in this very game tick with an
     * available battery and a set latch.
     */
    public boolean backupRunning() {
        return deferGeneration() && !backupInvalid && backupLatched && enabled()
                && backupContext == CoalBackupControl.Context.AVAILABLE
                && level != null && backupContextTick == level.getGameTime();
    }

    /**
     * Refuses unless this is the live server instance, the player can still use it and has MANAGE
     * permission, and no offer, mutation or unpublished commit is in flight. This means a revision
     * change cannot land between an offer and its commit.
     */
    public boolean configureBackup(ServerPlayer actor,
            CoalBackupControl.Config requested) {
        if (!backupEligible() || actor.level() != level || !liveGenerator()
                || !stillValid(actor) || !NetworkAccessService.permits(
                        (ServerLevel) level, this, actor.getUUID(),
                        NetworkPermission.MANAGE) || requested == null
                || offerOpen || mutation != null || energyPublicationPending) {
            return false;
        }
        // Resending the current valid settings succeeds without a revision bump. With
        // backupInvalid set, the same settings are rewritten so the flag is cleared.
        if (requested.equals(backupConfig) && !backupInvalid) return true;
        // The revision saturates: at Long.MAX_VALUE further changes are refused instead of
        // wrapping.
        if (backupRevision == Long.MAX_VALUE) return false;
        backupConfig = requested;
        backupRevision++;
        backupInvalid = false;
        // New settings start unlatched with no context. AUTO shows MISSING until the next
        // evaluation.
        backupLatched = false;
        clearBackupContext();
        backupStatus = requested.mode() == CoalBackupControl.Mode.MANUAL
                ? CoalBackupControl.Status.MANUAL : CoalBackupControl.Status.MISSING;
        setChanged();
        return true;
    }

    /**
     * Called on the server thread before prepareOffer, and it throws if an offer is open. A
     * caller's AVAILABLE is downgraded to MISSING, then UNREACHABLE, then UNAUTHORIZED, and the
     * first failed check wins. Other reasons pass unchanged.
     */
    public void evaluateBackupContext(PowerNodeBlockEntity battery,
            CoalBackupControl.Context reason) {
        if (!backupEligible()) return;
        if (!liveGenerator() || offerOpen || reason == null) {
            throw new IllegalStateException(
                    "Fresh pre-offer server backup context required");
        }
        if (!deferGeneration()) {
            clearBackupContext();
            backupStatus = CoalBackupControl.Status.MANUAL;
            return;
        }
        CoalBackupControl.Context actual = reason;
        if (actual == CoalBackupControl.Context.AVAILABLE
                && (battery == null || !battery.stationaryStorage()
                        || !battery.storage().available()))
            actual = CoalBackupControl.Context.MISSING;
        if (actual == CoalBackupControl.Context.AVAILABLE
                && !liveBackupBattery(battery))
            actual = CoalBackupControl.Context.UNREACHABLE;
        if (actual == CoalBackupControl.Context.AVAILABLE
                && !sameBackupNetwork(battery))
            actual = CoalBackupControl.Context.UNAUTHORIZED;

        // Only an AVAILABLE battery is kept. In every other case zero energy and capacity are
        // recorded.
        PowerNodeBlockEntity selected = actual == CoalBackupControl.Context.AVAILABLE
                ? battery : null;
        NetworkBinding binding = selected == null ? null : selected.networkBinding();
        long stored = selected == null ? 0 : selected.storage().stored();
        long capacity = selected == null ? 0 : selected.storage().capacity();
        // A different battery, binding, charge, capacity or context bumps backupContextRevision.
        // For example, a charge of 500 one tick and 520 the next counts as a change.
        if (backupBattery != selected
                || !Objects.equals(backupBatteryBinding, binding)
                || backupBatteryEnergy != stored
                || backupBatteryCapacity != capacity
                || backupContext != actual) {
            // Throws instead of wrapping, because a wrapped counter could equal an older sample.
            if (backupContextRevision == Long.MAX_VALUE) {
                throw new IllegalStateException(
                        "Backup context revision exhausted");
            }
            backupContextRevision++;
        }
        backupBattery = selected;
        backupBatteryBinding = binding;
        backupBatteryEnergy = stored;
        backupBatteryCapacity = capacity;
        backupContext = actual;
        backupContextTick = level.getGameTime();
        // CoalBackupControl picks the latch and status from the settings, the previous latch, the
        // enabled flag, the battery's charge and capacity, and the context. Invalid settings force
        // the latch off.
        CoalBackupControl.Result next = CoalBackupControl.evaluate(
                backupConfig, backupLatched, enabled(), stored, capacity, actual);
        boolean nextLatched = !backupInvalid && next.latched();
        boolean changed = backupLatched != nextLatched;
        backupLatched = nextLatched;
        backupStatus = backupInvalid
                ? CoalBackupControl.Status.INVALID_SETTINGS : next.status();
        backupPersistenceDirty |= changed;
    }

    private void clearBackupContext() {
        backupBattery = null;
        backupBatteryBinding = null;
        backupBatteryEnergy = backupBatteryCapacity = 0;
        backupContext = CoalBackupControl.Context.MISSING;
        backupContextTick = -1;
    }

    /**
     * The battery must be the exact instance registered at its position in a chunk that is already
     * loaded, since getChunkNow does not load chunks. The >> 4 turns block coordinates into chunk
     * coordinates.
     */
    private boolean liveBackupBattery(PowerNodeBlockEntity battery) {
        if (battery == null || battery.isRemoved()
                || battery.getLevel() != level
                || !(level instanceof ServerLevel server)) return false;
        BlockPos pos = battery.getBlockPos();
        LevelChunk chunk = server.getChunkSource().getChunkNow(
                pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null
                && chunk.getBlockEntities().get(pos) == battery;
    }

    /**
     * Both bindings need the same owner and network, and each must still resolve to an authorized
     * network in the saved registry.
     */
    private boolean sameBackupNetwork(PowerNodeBlockEntity battery) {
        NetworkBinding own = networkBinding();
        NetworkBinding other = battery == null ? null : battery.networkBinding();
        if (own == null || other == null || !own.owner().equals(other.owner())
                || !own.network().equals(other.network())) return false;
        NetworkRegistry registry = NetworkSavedData
                .get((ServerLevel) level).registry();
        return own.authorizedNetwork(registry) != null
                && other.authorizedNetwork(registry) != null;
    }

    /**
     * One-shot direct insert: it opens a mutation without broker authority, applies the change and
     * commits. It returns 0 when no mutation can be opened. A simulated insert leaves the tank
     * unchanged, so the commit does not bump the revision.
     */
    public int insertLiquid(LiquidFuel fuel, int millilitres, boolean simulate) {
        try (FuelMutation access = beginFuelMutation(null)) {
            if (access == null) {
                return 0;
            }
            int accepted = access.insert(fuel, millilitres, simulate);
            access.commit();
            return accepted;
        }
    }

    /**
     * One-shot direct extract with the same open, apply and commit sequence, returning 0 when
     * access is refused.
     */
    public int extractLiquid(LiquidFuel fuel, int millilitres, boolean simulate) {
        try (FuelMutation access = beginFuelMutation(null)) {
            if (access == null) {
                return 0;
            }
            int extracted = access.extract(fuel, millilitres, simulate);
            access.commit();
            return extracted;
        }
    }

    public boolean fuelAccessReserved() {
        return offerOpen || mutation != null;
    }

    public boolean liveFuelEndpoint() {
        return liquid() && liveGenerator();
    }

    /**
     * True only on the server thread, and only for the instance currently registered at this
     * position in a loaded chunk. Removed or replaced copies are therefore refused.
     */
    private boolean liveGenerator() {
        if (isRemoved() || !(level instanceof ServerLevel server)
                || !server.getServer().isSameThread()) return false;
        LevelChunk chunk = server.getChunkSource().getChunkNow(
                worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
        return chunk != null
                && chunk.getBlockEntities().get(worldPosition) == this;
    }

    /**
     * Returns null unless this is a live liquid endpoint with no offer or mutation open and the
     * bridge is available. A null authority is also refused while the bridge holds a reservation,
     * and a non-null one must be accepted by the bridge as a broker. The caller must close the
     * result to free the slot.
     */
    public FuelMutation beginFuelMutation(Object authority) {
        if (!liveFuelEndpoint() || fuelAccessReserved()
                || !PumpsFuelBridge.available()) {
            return null;
        }
        if (authority == null) {
            if (PumpsFuelBridge.isReserved(this)) {
                return null;
            }
        } else if (!PumpsFuelBridge
                .authorizesBrokerMutation(authority, this)) {
            return null;
        }
        mutation = new FuelMutation();
        return mutation;
    }

    /**
     * Captures the tank when created. Changes apply immediately, and close() without commit
     * restores the captured fuel and amount.
     */
    public final class FuelMutation implements AutoCloseable {
        private final LiquidFuel originalFuel = liquidFuel;
        private final int originalAmount = liquidAmount;
        private boolean committed;
        private boolean closed;

        private FuelMutation() {}

        /**
         * Every operation throws once the mutation is committed, closed or replaced, or once the
         * generator stops being a live fuel endpoint.
         */
        private void check() {
            if (closed || committed || mutation != this || !liveFuelEndpoint()) {
                throw new IllegalStateException("Expired fuel mutation");
            }
        }

        public int insert(LiquidFuel fuel, int amount, boolean simulate) {
            check();
            // Fuels are never mixed: insertion needs an empty tank or the same fuel. For example,
            // with 7500 of a fuel, inserting 1000 of the same fuel accepts 500.
            if (fuel == null || fuel == LiquidFuel.NONE || amount <= 0
                    || liquidAmount > 0 && liquidFuel != fuel) {
                return 0;
            }
            int accepted = Math.min(amount,
                    Math.max(0, LIQUID_CAPACITY - liquidAmount));
            if (!simulate && accepted > 0) {
                liquidFuel = fuel;
                liquidAmount += accepted;
            }
            return accepted;
        }

        public int extract(LiquidFuel fuel, int amount, boolean simulate) {
            check();
            // The fuel must match, so an empty tank, which holds NONE, yields 0.
            if (fuel == null || fuel == LiquidFuel.NONE || liquidFuel != fuel
                    || amount <= 0) {
                return 0;
            }
            int extracted = Math.min(amount, liquidAmount);
            if (!simulate && extracted > 0) {
                liquidAmount -= extracted;
                // Draining to zero resets the fuel so that a different one can be inserted later.
                if (liquidAmount == 0) liquidFuel = LiquidFuel.NONE;
            }
            return extracted;
        }

        /**
         * Broker-only rollback of fluid taken earlier. Unlike insert, it throws on bad input
         * instead of returning 0, and addExact throws on int overflow.
         */
        public void restoreExtracted(Object authority, LiquidFuel fuel,
                int amount) {
            check();
            if (!PumpsFuelBridge
                    .authorizesBrokerMutation(authority,
                            CombustionGeneratorBlockEntity.this)
                    || fuel == null || fuel == LiquidFuel.NONE || amount <= 0
                    || liquidAmount > 0 && liquidFuel != fuel) {
                throw new IllegalStateException("Invalid fluid rollback");
            }
            liquidAmount = Math.addExact(liquidAmount, amount);
            liquidFuel = fuel;
        }

        /**
         * Marks the entity changed and bumps fuelRevision only when the net result differs. For
         * example, inserting and then extracting 100 leaves the revision alone. After commit,
         * close keeps the changes.
         */
        public void commit() {
            check();
            if (originalAmount != liquidAmount || originalFuel != liquidFuel) {
                setChanged();
                fuelRevision++;
            }
            committed = true;
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            if (!committed) {
                liquidFuel = originalFuel;
                liquidAmount = originalAmount;
            }
            if (mutation == this) mutation = null;
        }
    }

    /**
     * Energy per item: 32000 for coal or charcoal, 288000 for a coal block, and 0 otherwise.
     * canPlaceItem uses the 0 to reject other items.
     */
    public static long coalEnergy(ItemStack stack) {
        if (stack.is(Items.COAL)
                || stack.is(Items.CHARCOAL)) {
            return 32_000;
        }
        return stack.is(Items.COAL_BLOCK) ? 288_000 : 0;
    }

    @Override
    public void serverTick() {
        if (liquid() && level != null && !level.isClientSide() && !isRemoved()) {
            PumpsFuelBridge.tick(this);
        }
        super.serverTick();
    }

    /**
     * While an offer is open, repeated calls return the same amount. An open mutation or a liquid
     * transaction reservation returns 0 without opening an offer. Past that point the offer opens
     * even when zero is offered, for example when disabled, so it must still be committed or
     * aborted.
     */
    public long prepareOffer() {
        if (offerOpen) return offered;
        if (mutation != null || liquid() && PumpsFuelBridge.isTransactionReserved(this)) {
            return 0;
        }
        lastFuelUnits = 0;
        sampledUnits = 0;
        sampledEnergyPerUnit = 1;
        sampledSlot = -1;
        sampledRevision = fuelRevision;
        sampledBackupRevision = backupRevision;
        sampledBackupContextRevision = backupContextRevision;
        sampledBackupGeneratorState = getBlockState();
        sampledResidual = residualEnergy;
        sampledFuel = liquidFuel;
        sampledStack = ItemStack.EMPTY;
        offerOpen = true;

        // Coal burns from the first slot holding fuel. sampledStack keeps a copy so later swaps
        // can be detected.
        if (!liquid()) {
            for (int slot = 0; slot < items.size(); slot++) {
                long energy = coalEnergy(items.get(slot));
                if (!items.get(slot).isEmpty() && energy > 0) {
                    sampledSlot = slot;
                    sampledUnits = items.get(slot).getCount();
                    sampledEnergyPerUnit = energy;
                    sampledStack = items.get(slot).copy();
                    break;
                }
            }
        } else {
            sampledUnits = liquidAmount;
            // Keeps the per-unit energy at least 1 even for an empty tank holding NONE.
            sampledEnergyPerUnit = Math.max(1, liquidFuel.energyPerMillilitre());
        }

        if (!enabled()) {
            status = "disabled";
            offered = 0;
            return offered;
        }
        if (backupEligible() && backupInvalid || deferGeneration() && !backupRunning()) {
            // Gives backup_invalid_settings, or backup_missing when the context was not evaluated
            // this tick, or else backup_ plus the evaluated status key.
            status = "backup_" + (backupInvalid
                    ? "invalid_settings" : backupContextTick != level.getGameTime()
                            ? "missing" : backupStatus.key());
            offered = 0;
            return offered;
        }
        if (liquid()
                && !PumpsFuelBridge.available()) {
            status = "integration_unavailable";
            offered = 0;
            return offered;
        }
        String blocked = productionBlockReason();
        if (blocked != null) {
            status = blocked;
            offered = 0;
            return offered;
        }
        offered = FuelCombustion.offer(residualEnergy, sampledUnits,
                sampledEnergyPerUnit, maxOutput());
        // Zero means no fuel. A positive offer reads no_demand until a commit with used > 0 sets
        // running.
        status = offered == 0 ? "no_fuel" : "no_demand";
        return offered;
    }

    /**
     * Accepts only used in 0..offered with every snapshot unchanged. With no offer open, only zero
     * passes. The trailing consume call's result is discarded, so it contributes only whatever it
     * throws.
     */
    public void validateEnergyUsed(long used) {
        if (energyPublicationPending) {
            throw new IllegalStateException(
                    "Generator debit still awaits publication");
        }
        if (!offerOpen) {
            if (used == 0) return;
            throw new IllegalStateException(
                    "Generator offer already committed or aborted");
        }
        if (used < 0 || used > offered) {
            throw new IllegalStateException("Generator dispatched beyond fuel offer");
        }
        if (sampledBackupRevision != backupRevision
                || sampledBackupContextRevision != backupContextRevision) {
            throw new IllegalStateException("Backup control changed after source offer");
        }
        // With AUTO deferral and a nonzero dispatch, the battery must be the same live,
        // authorized, available storage with the exact charge and capacity seen at evaluation.
        if (deferGeneration() && used > 0 && (getBlockState()
                != sampledBackupGeneratorState || !backupRunning()
                || !liveBackupBattery(backupBattery)
                || !Objects.equals(backupBatteryBinding,
                        backupBattery.networkBinding())
                || !sameBackupNetwork(backupBattery)
                || !backupBattery.storage().available()
                || backupBattery.storage().stored()
                        != backupBatteryEnergy
                || backupBattery.storage().capacity()
                        != backupBatteryCapacity)) {
            throw new IllegalStateException(
                    "Backup battery changed after source offer");
        }
        // Any sign of fuel movement fails here: an open mutation, a drifted revision or residual,
        // a reloaded instance, or a tank or sampled slot that differs from the snapshot.
        if (mutation != null || fuelRevision != sampledRevision
                || residualEnergy != sampledResidual || !liveGenerator()
                || used > 0 && (!enabled() || liquid()
                && !PumpsFuelBridge.available())
                || liquid() && (liquidAmount != sampledUnits
                        || liquidFuel != sampledFuel || !liveFuelEndpoint())
                || sampledSlot >= 0 && (!ItemStack.isSameItemSameComponents(
                        items.get(sampledSlot), sampledStack)
                        || items.get(sampledSlot).getCount() != sampledUnits)) {
            throw new IllegalStateException("Generator fuel changed after offer");
        }
        FuelCombustion.consume(sampledResidual, sampledUnits,
                sampledEnergyPerUnit, maxOutput(), used);
    }

    public void onEnergyUsed(long used) {
        commitEnergyUsed(used);
        publishEnergyUsed();
    }

    /**
     * Validates, burns the consumed units from the tank or the sampled slot, stores the new
     * residual and closes the offer. The finally also closes the offer when validation throws.
     * Marking the entity changed and switching LIT wait for publishEnergyUsed.
     */
    public void commitEnergyUsed(long used) {
        try {
            validateEnergyUsed(used);
            if (!offerOpen) return;
            FuelCombustion.Consumption consumption = FuelCombustion.consume(sampledResidual,
                    sampledUnits, sampledEnergyPerUnit, maxOutput(), used);
            lastFuelUnits = consumption.fuelUnitsConsumed();
            if (lastFuelUnits > 0) {
                if (liquid()) {
                    liquidAmount -= (int) lastFuelUnits;
                    if (liquidAmount == 0) {
                        liquidFuel = LiquidFuel.NONE;
                    }
                } else {
                    items.get(sampledSlot).shrink((int) lastFuelUnits);
                }
            }
            // The revision moves only when the residual or the fuel actually changed, so an idle
            // commit leaves open samples elsewhere intact.
            boolean changed = residualEnergy != consumption.residualEnergy()
                    || lastFuelUnits != 0;
            residualEnergy = consumption.residualEnergy();
            if (changed) fuelRevision++;
            abortOffer();
            if (used > 0) status = "running";
            energyPublicationDirty = changed;
            energyPublicationLit = used > 0;
            energyPublicationPending = true;
        } finally {
            abortOffer();
        }
    }

    /**
     * Applies the deferred effects of one commit exactly once. Backup latch changes are flushed
     * even when no commit is pending.
     */
    public void publishEnergyUsed() {
        boolean backupDirty = backupPersistenceDirty;
        backupPersistenceDirty = false;
        if (!energyPublicationPending) {
            if (backupDirty) {
                setChanged();
            }
            return;
        }
        boolean dirty = energyPublicationDirty;
        boolean lit = energyPublicationLit;
        energyPublicationLit = false;
        energyPublicationDirty = false;
        energyPublicationPending = false;
        if (dirty || backupDirty) {
            setChanged();
        }
        // LIT follows whether the last commit delivered any energy.
        updateLit(lit);
    }

    /**
     * Leaves the other sampled fields in place; calling it repeatedly has no further effect.
     */
    public void abortOffer() {
        offerOpen = false;
        offered = 0;
        sampledStack = ItemStack.EMPTY;
    }

    @Override
    public void setRemoved() {
        abortOffer();
        super.setRemoved();
    }

    /**
     * Closes any open offer, reports network_limit and turns LIT off at once, without waiting for
     * publication.
     */
    public void networkStopped() {
        abortOffer();
        lastFuelUnits = 0;
        status = "network_limit";
        updateLit(false);
    }

    private void updateLit(boolean lit) {
        // Sends a block update only when LIT actually changes, and only to clients.
        if (level != null && !isRemoved()
                && getBlockState().getValue(CombustionGeneratorBlock.LIT) != lit) {
            level.setBlock(getBlockPos(),
                    getBlockState().setValue(CombustionGeneratorBlock.LIT, lit), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void showMeter(Player player) {
        super.showMeter(player);
        Component state = Component.translatable("status.powerworks.generator." + status);
        if (liquid()) {
            player.sendSystemMessage(Component.translatable(
                    "message.powerworks.liquid_status", state,
                    Component.translatable(
                            "fuel.powerworks." + liquidFuel.name().toLowerCase(Locale.ROOT)),
                    liquidAmount, LIQUID_CAPACITY, residualEnergy, lastFuelUnits));
        } else {
            player.sendSystemMessage(Component.translatable(
                    "message.powerworks.coal_status", state, residualEnergy, lastFuelUnits));
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        // Loading during a mutation is refused, because the mutation's rollback on close would
        // overwrite the loaded tank.
        if (mutation != null) {
            throw new IllegalStateException(
                    "Cannot reload reserved generator fuel");
        }
        abortOffer();
        energyPublicationLit = false;
        energyPublicationDirty = false;
        energyPublicationPending = false;
        super.loadAdditional(input);
        // Backup state is reset first, so data that is absent or has version 0 means default
        // manual settings.
        backupConfig = CoalBackupControl.DEFAULT;
        backupPersistenceDirty = false;
        backupInvalid = false;
        backupLatched = false;
        backupRevision = 0;
        clearBackupContext();
        backupContextRevision = 0;
        backupStatus = CoalBackupControl.Status.MANUAL;
        if (backupEligible() && input.getIntOr("CoalBackupVersion", 0) != 0) {
            try {
                // An unknown version, a bad mode name in valueOf, a negative revision or anything
                // else throwing IllegalArgumentException falls back to AUTO 20/80 marked invalid.
                if (input.getIntOr("CoalBackupVersion", 0) != 1) {
                    throw new IllegalArgumentException("Unknown backup version");
                }
                backupConfig = new CoalBackupControl.Config(
                        CoalBackupControl.Mode.valueOf(input.getStringOr(
                                "CoalBackupMode", "INVALID")),
                        input.getIntOr("CoalBackupLow", -1),
                        input.getIntOr("CoalBackupHigh", -1));
                backupRevision = input.getLongOr("CoalBackupRevision", -1);
                if (backupRevision < 0) {
                    throw new IllegalArgumentException("Invalid backup revision");
                }
                // A saved latch counts only in AUTO mode.
                backupLatched = backupConfig.mode()
                        == CoalBackupControl.Mode.AUTO
                        && input.getBooleanOr("CoalBackupLatched", false);
                backupStatus = backupConfig.mode()
                        == CoalBackupControl.Mode.AUTO
                                ? CoalBackupControl.Status.MISSING
                                : CoalBackupControl.Status.MANUAL;
            } catch (IllegalArgumentException invalid) {
                backupConfig = new CoalBackupControl.Config(
                        CoalBackupControl.Mode.AUTO, 20, 80);
                backupRevision = 0;
                backupLatched = false;
                backupInvalid = true;
                backupStatus = CoalBackupControl.Status.INVALID_SETTINGS;
            }
            // A saved invalid flag survives reloads even when the settings parse.
            backupInvalid |= input.getBooleanOr("CoalBackupInvalid", false);
        }
        items.clear();
        ContainerHelper.loadAllItems(input, items);
        for (ItemStack stack : items) {
            // Trims loaded stacks that exceed their item's maximum stack size.
            stack.limitSize(stack.getMaxStackSize());
        }
        residualEnergy = Math.clamp(input.getLongOr("FuelResidualEnergy", 0),
                0, liquid() ? 11 : 287999);
        liquidFuel = LiquidFuel.parse(input.getStringOr("LiquidFuel", "NONE"));
        // Only liquid generators with a known fuel keep an amount. A zero amount resets the fuel
        // to NONE.
        liquidAmount = liquid() && liquidFuel != LiquidFuel.NONE
                ? Math.clamp(input.getIntOr("LiquidMillilitres", 0), 0,
                        LIQUID_CAPACITY)
                : 0;
        if (liquidAmount == 0) liquidFuel = LiquidFuel.NONE;
        abortOffer();
        // Bumping the revision voids any snapshot taken before the load.
        fuelRevision++;
        sampledUnits = 0;
        lastFuelUnits = 0;
        offered = 0;
        sampledEnergyPerUnit = 1;
        sampledSlot = -1;
        status = "no_fuel";
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        output.putInt("CombustionVersion", 1);
        output.putLong("FuelResidualEnergy", residualEnergy);
        output.putString("LiquidFuel", liquidFuel.name());
        output.putInt("LiquidMillilitres", liquidAmount);
        output.putLong("LastFuelUnitsConsumed", lastFuelUnits);
        output.putString("LastGeneratorStatus", status);
        output.putString("PumpsFuelBridge",
                PumpsFuelBridge.status());
        if (backupEligible()) {
            output.putInt("CoalBackupVersion", 1);
            output.putString("CoalBackupMode", backupConfig.mode().name());
            output.putInt("CoalBackupLow", backupConfig.lowPercent());
            output.putInt("CoalBackupHigh", backupConfig.highPercent());
            output.putLong("CoalBackupRevision", backupRevision);
            output.putBoolean("CoalBackupLatched", backupLatched);
            output.putBoolean("CoalBackupInvalid", backupInvalid);
        }
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // Trims the stack to the container's stack limit after storing it.
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only the coal variant accepts items, and only those with positive coalEnergy.
        return !liquid() && coalEnergy(stack) > 0;
    }

    @Override
    public int[] getSlotsForFace(Direction face) {
        // The coal variant exposes all five slots on every face except the one opposite FACING.
        // The liquid variant exposes none.
        return !liquid()
                && face != getBlockState().getValue(CombustionGeneratorBlock.FACING).getOpposite()
                        ? FUEL_SLOTS.clone() : new int[0];
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction face) {
        return canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction face) {
        // Extraction is allowed from any exposed slot of the coal variant.
        return !liquid();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.powerworks.coal_generator");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The coal generator opens its backup menu. Other variants get a hopper-style menu over
        // the same five slots.
        return backupEligible()
                ? new CoalGeneratorMenu(id, inventory, this)
                : new HopperMenu(id, inventory, this);
    }
}
