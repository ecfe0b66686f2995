/*
 * Server and client views of a coal generator screen built on the five-slot hopper layout. On the
 * server, the generator block entity is the slot container. It also feeds an anonymous
 * ContainerData whose fifteen integer slots are recomputed on every read. On the client, a blank
 * container and a plain data array receive those values, and the accessor methods decode them with
 * clamping. Button clicks arrive at clickMenuButton, which rechecks the player and MANAGE
 * permission, changes the backup configuration and pushes the new values with broadcastChanges.
 */
package com.cynovio.powerworks.generation;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.access.NetworkAccessService;
import com.cynovio.powerworks.access.NetworkPermission;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class CoalGeneratorMenu extends HopperMenu {
    /**
     * Number of synced integer slots; indices 0 to 14 are assigned in observedData and read back
     * by the accessors below.
     */
    private static final int DATA_COUNT = 15;
    private final Container container;
    private final ContainerData data;
    private final Player owner;

    /**
     * Client-side constructor: a blank five-slot container and an empty data array hold only what
     * the server syncs into them, so canManage and the other accessors read whatever the server
     * last sent.
     */
    public CoalGeneratorMenu(final int id, final Inventory inventory) {
        this(id, inventory, new SimpleContainer(5), new SimpleContainerData(DATA_COUNT));
    }

    public CoalGeneratorMenu(
            final int id,
            final Inventory inventory,
            final CombustionGeneratorBlockEntity generator
    ) {
        // Server-side path: the generator itself is the slot container, and its data view is bound
        // to the opening player so that index 12 reflects that player's own permission.
        this(id, inventory, generator, observedData(generator, inventory.player));
    }

    private CoalGeneratorMenu(
            final int id,
            final Inventory inventory,
            final Container container,
            final ContainerData data
    ) {
        super(id, inventory, container);
        this.container = container;
        this.data = data;
        this.owner = inventory.player;
        // Data with fewer than DATA_COUNT slots is rejected before the slots are registered for
        // syncing.
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);
    }

    @Override
    public MenuType<CoalGeneratorMenu> getType() {
        return Powerworks.COAL_GENERATOR_MENU;
    }

    /**
     * Builds a read-only view over the generator: each get reads fresh state, so the values sent
     * after every broadcast track the live configuration, battery and output.
     */
    private static ContainerData observedData(
            final CombustionGeneratorBlockEntity generator,
            final Player actor
    ) {
        return new ContainerData() {
            @Override
            public int get(final int index) {
                final var config = generator.backupConfig();
                final BlockPos pos = generator.backupBatteryPos();
                return switch (index) {
                    case 0 -> config.mode().ordinal();
                    case 1 -> config.lowPercent();
                    case 2 -> config.highPercent();
                    case 3 -> generator.backupStatus().ordinal();
                    case 4 -> pos == null ? 0 : 1;
                    // Battery fill as a truncated whole percent, so 250 of 1000 gives 25; a zero
                    // capacity reports 0 instead of dividing by zero.
                    case 5 -> generator.backupBatteryCapacity() == 0L
                            ? 0
                            : (int) (generator.backupBatteryEnergy() * 100 / generator.backupBatteryCapacity());
                    // Each coordinate is split into a low and a high 16-bit half so every slot
                    // holds 0 to 65535; for x = -3 the halves are 65533 and 65535, which
                    // coordinate() joins back into -3.
                    case 6 -> pos == null ? 0 : pos.getX() & 0xFFFF;
                    case 7 -> pos == null ? 0 : pos.getX() >>> 16;
                    case 8 -> pos == null ? 0 : pos.getY() & 0xFFFF;
                    case 9 -> pos == null ? 0 : pos.getY() >>> 16;
                    case 10 -> pos == null ? 0 : pos.getZ() & 0xFFFF;
                    case 11 -> pos == null ? 0 : pos.getZ() >>> 16;
                    // Evaluated only for a server player in the generator's own level; any other
                    // actor reads 0, so the client learns whether it may change settings without
                    // checking permissions itself.
                    case 12 -> actor instanceof ServerPlayer player
                            && player.level() == generator.getLevel()
                            && NetworkAccessService.permits(
                                    player.level(), generator, player.getUUID(), NetworkPermission.MANAGE)
                            ? 1 : 0;
                    // Output is capped to 0..32 before syncing, and the client clamps again on
                    // read.
                    case 13 -> Math.clamp(generator.metrics().output(), 0, 32);
                    case 14 -> generator.enabled() ? 1 : 0;
                    default -> 0;
                };
            }

            // Writes are ignored; every value comes from the generator.
            @Override
            public void set(final int index, final int value) {
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
    }

    public CoalBackupControl.Mode mode() {
        // Value 1 reads as AUTO and every other value as MANUAL.
        return data.get(0) == 1 ? CoalBackupControl.Mode.AUTO : CoalBackupControl.Mode.MANUAL;
    }

    public int lowPercent() {
        return Math.clamp(data.get(1), 0, 99);
    }

    public int highPercent() {
        return Math.clamp(data.get(2), 1, 100);
    }

    public CoalBackupControl.Status status() {
        // Clamping keeps an out-of-range synced value from indexing past the Status constants.
        return CoalBackupControl.Status.values()[Math.clamp(
                data.get(3), 0, CoalBackupControl.Status.values().length - 1)];
    }

    public boolean hasBattery() {
        return data.get(4) != 0;
    }

    public int batteryPercent() {
        return Math.clamp(data.get(5), 0, 100);
    }

    /**
     * Rejoins the halves stored at lowIndex and lowIndex + 1; the mask drops any sign bits from
     * the low half, and the shift puts the high half back in the upper 16 bits.
     */
    private int coordinate(final int lowIndex) {
        return (data.get(lowIndex) & 0xFFFF) | (data.get(lowIndex + 1) << 16);
    }

    /**
     * Meaningful only when hasBattery is true; without a battery all six slots are 0 and this
     * returns the origin.
     */
    public BlockPos batteryPos() {
        return new BlockPos(coordinate(6), coordinate(8), coordinate(10));
    }

    public boolean canManage() {
        return data.get(12) != 0;
    }

    public int output() {
        return Math.clamp(data.get(13), 0, 32);
    }

    public boolean enabled() {
        return data.get(14) != 0;
    }

    /**
     * Besides the owner and base checks, a server player also needs an eligible generator and
     * OPERATE permission; on the client the container is not a generator, so the ServerPlayer
     * guard skips that part there.
     */
    @Override
    public boolean stillValid(final Player player) {
        return player == owner
                && super.stillValid(player)
                && (!(player instanceof ServerPlayer actor)
                        || container instanceof CombustionGeneratorBlockEntity generator
                        && generator.backupEligible()
                        && NetworkAccessService.permits(
                                actor.level(), generator, actor.getUUID(), NetworkPermission.OPERATE));
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        // Quick moves are refused with an empty stack once the menu is no longer valid.
        return stillValid(player) ? super.quickMoveStack(player, index) : ItemStack.EMPTY;
    }

    @Override
    public boolean clickMenuButton(final Player player, final int button) {
        // Only the server-side menu the player currently has open may change settings, and only
        // with MANAGE permission.
        if (!(player instanceof ServerPlayer actor)
                || actor.containerMenu != this
                || !stillValid(actor)
                || !(container instanceof CombustionGeneratorBlockEntity generator)
                || !NetworkAccessService.permits(
                        actor.level(), generator, actor.getUUID(), NetworkPermission.MANAGE)) {
            return false;
        }
        // Starts from the current configuration and changes one field: button 0 flips the mode, 1
        // and 2 move the low threshold by 5, and 3 and 4 move the high threshold, so a low of 20
        // with button 2 becomes 25; other buttons are rejected.
        final var old = generator.backupConfig();
        int low = old.lowPercent();
        int high = old.highPercent();
        CoalBackupControl.Mode mode = old.mode();
        switch (button) {
            case 0 -> mode = mode == CoalBackupControl.Mode.MANUAL
                    ? CoalBackupControl.Mode.AUTO : CoalBackupControl.Mode.MANUAL;
            case 1 -> low -= 5;
            case 2 -> low += 5;
            case 3 -> high -= 5;
            case 4 -> high += 5;
            default -> {
                return false;
            }
        }
        // An IllegalArgumentException from building the config or from configureBackup is reported
        // as a failed click; only an accepted change is pushed to the client at once.
        try {
            final boolean accepted = generator.configureBackup(
                    actor, new CoalBackupControl.Config(mode, low, high));
            if (accepted) {
                broadcastChanges();
            }
            return accepted;
        } catch (final IllegalArgumentException invalidThreshold) {
            return false;
        }
    }
}
