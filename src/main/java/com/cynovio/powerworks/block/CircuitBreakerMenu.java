/*
 * Shows a circuit breaker's state to one player through ten integer data slots and turns button
 * presses into rating preset changes on the server. The two-argument constructor has no node and
 * gets a plain SimpleContainerData, whose values arrive only through menu sync. The server
 * constructor wraps the block entity in observedData, so each slot is read live from the node. The
 * typed accessors decode those integers on either side. clickMenuButton checks the player, allows
 * one press per game tick, calls configure on the node and pushes changes. broadcastChanges closes
 * the menu for a server player who is no longer valid.
 */
package com.cynovio.powerworks.block;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.access.NetworkBinding;
import com.cynovio.powerworks.energy.CircuitBreakerProtection;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/** Menu that mirrors circuit breaker state through data slots and applies rating presets on the server. */
public final class CircuitBreakerMenu extends AbstractContainerMenu {
    /**
     * Number of synced integers; it must cover indices 0 to 9 used in observedData, and
     * checkContainerDataCount checks the data source against it.
     */
    private static final int DATA_COUNT = 10;

    private final Player owner;
    private final CircuitBreakerBlockEntity node;
    private final ContainerData data;
    /**
     * Binding seen when the menu opened; stillValid compares it with the node's current binding,
     * so a change of binding makes the menu invalid.
     */
    private final NetworkBinding openedBinding;
    /**
     * Game time of the last accepted press; starting at Long.MIN_VALUE means the first press can
     * never match the current tick.
     */
    private long lastAction = Long.MIN_VALUE;

    /**
     * Constructor with no block entity: every slot starts at zero until synced values overwrite
     * it.
     */
    public CircuitBreakerMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null, new SimpleContainerData(DATA_COUNT));
    }

    public CircuitBreakerMenu(
            int containerId, Inventory inventory, CircuitBreakerBlockEntity node) {
        this(containerId, inventory, node, observedData(node, inventory.player));
    }

    private CircuitBreakerMenu(
            int containerId, Inventory inventory, CircuitBreakerBlockEntity node, ContainerData data) {
        super(Powerworks.CIRCUIT_BREAKER_MENU, containerId);
        this.owner = inventory.player;
        this.node = node;
        this.data = data;
        this.openedBinding = node == null ? null : node.networkBinding();
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);
    }

    private static ContainerData observedData(
            CircuitBreakerBlockEntity node, Player owner) {
        return new ContainerData() {

            @Override
            public int get(int field) {
                return switch (field) {
                    case 0 -> node.selectedPreset();
                    case 1 -> node.gateState().ordinal();
                    case 2 -> node.rating();
                    case 3 -> node.masterOpen() ? 1 : 0;
                    // Permission is computed for the menu's owner, and reads as 0 unless the owner
                    // is a server player.
                    case 4 -> owner instanceof ServerPlayer actor && node.canManage(actor) ? 1 : 0;
                    case 5 -> node.freshObservation() ? 1 : 0;
                    // Throughput is clamped so the slot stays in 0 to 512; for example 900 reads
                    // as 512 and -5 reads as 0.
                    case 6 -> (int) Math.clamp(node.observedThroughput(), 0L, 512L);
                    case 7 -> node.overloadTicks();
                    // Physical limit: 512 for the HV breaker and 32 for every other kind;
                    // ratingPreset chooses its table from this value.
                    case 8 -> node.kind() == PowerNodeBlock.Kind.HV_BREAKER ? 512 : 32;
                    case 9 -> node.tripped() ? 1 : 0;
                    default -> 0;
                };
            }

            // Writes are ignored, so on the server the values come only from the node.
            @Override
            public void set(int field, int value) {}

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
    }

    public int selectedPreset() { return data.get(0); }
    public int rating() { return data.get(2); }
    public boolean masterOpen() { return data.get(3) == 1; }
    public boolean canManage() { return data.get(4) == 1; }
    public boolean observed() { return data.get(5) == 1; }
    /**
     * Flow and overload ticks read as 0 whenever slot 5 does not report a fresh observation.
     */
    public int actualFlow() { return observed() ? data.get(6) : 0; }
    public int overloadTicks() { return observed() ? data.get(7) : 0; }
    public int physicalLimit() { return data.get(8); }
    public boolean tripped() { return data.get(9) == 1; }
    /**
     * Five presets per table: with a limit of 512, index 2 gives 64; with any other limit, index 2
     * gives 16; an index outside 0 to 4 gives -1.
     */
    public int ratingPreset(int index) {
        if (index < 0 || index >= 5) return -1;
        return this.physicalLimit() == 512
                ? new int[] {16, 32, 64, 96, 128}[index] : new int[] {4, 8, 16, 24, 32}[index];
    }

    /**
     * Decodes the synced ordinal; a value outside the enum's range maps to INVALID_CONFIGURATION
     * instead of throwing.
     */
    public CircuitBreakerProtection.State gateState() {
        int value = data.get(1);
        return value >= 0 && value < CircuitBreakerProtection.State.values().length
                ? CircuitBreakerProtection.State.values()[value] : CircuitBreakerProtection.State.INVALID_CONFIGURATION;
    }

    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

    @Override
    public boolean stillValid(Player player) {
        // When the owner is not a server player, only identity is checked; the server also needs
        // the node, an unchanged binding and the owner's manage permission.
        if (!(this.owner instanceof ServerPlayer)) return player == this.owner;
        return player == this.owner && this.node != null
                && Objects.equals(this.openedBinding, this.node.networkBinding())
                && this.node.canManage((ServerPlayer) this.owner);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Rejects a non-server player, a player whose open menu is another one, an invalid menu,
        // ids outside 0 to 4, a missing node, or a player who can no longer manage it.
        if (!(player instanceof ServerPlayer actor && actor.containerMenu == this
                && this.stillValid(actor)) || id < 0 || id >= 5 || this.node == null
                || !this.node.canManage(actor)) return false;
        long now = actor.level().getGameTime();
        // Accept at most one button press per game tick.
        if (this.lastAction == now) return false;
        this.lastAction = now;
        // Changes are pushed only when configure reports that something changed.
        boolean changed = this.node.configure(actor, id);
        if (changed) this.broadcastChanges();
        return changed;
    }

    @Override
    public void broadcastChanges() {
        if (this.owner instanceof ServerPlayer actor) {
            // Sync is skipped once the player has another menu open; losing validity closes the
            // container and stops further syncing.
            if (actor.containerMenu != this) return;
            if (!this.stillValid(actor)) {
                actor.closeContainer();
                return;
            }
        }
        super.broadcastChanges();
    }
}
