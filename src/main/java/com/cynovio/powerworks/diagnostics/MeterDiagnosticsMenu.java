/*
 * One menu class serves both ends of a meter session. An instance built with an owner is the
 * server side: it re-validates the target on every broadcast and captures and sends a snapshot at
 * most every 20 ticks. An instance without an owner only accepts snapshots through receive. On the
 * receiving side, the first accepted packet locks in the session id and stops older ticks from
 * replacing newer ones.
 */
package com.cynovio.powerworks.diagnostics;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class MeterDiagnosticsMenu extends AbstractContainerMenu {
    /**
     * Random per instance; the server side sends its value in every payload so the receiver can
     * tie packets to one session.
     */
    private final UUID session = UUID.randomUUID();
    private final ServerPlayer owner;
    private final BlockEntity target;
    private final PowerNodeBlockEntity anchor;
    /**
     * -1 means no capture yet, so the first broadcast always captures.
     */
    private long lastRefresh = -1L;
    private UUID clientSession;
    private MeterDiagnosticsSnapshot snapshot;

    /**
     * Leaves owner, target and anchor null, which marks an instance that only receives snapshots.
     */
    public MeterDiagnosticsMenu(int id, Inventory inventory) {
        this(id, inventory, null, null, null);
    }

    public MeterDiagnosticsMenu(int id, Inventory inventory, ServerPlayer owner,
            BlockEntity target, PowerNodeBlockEntity anchor) {
        super(Powerworks.METER_DIAGNOSTICS_MENU, id);
        this.owner = owner;
        this.target = target;
        this.anchor = anchor;
    }

    public MeterDiagnosticsSnapshot snapshot() { return snapshot; }

    /**
     * Packets are dropped on an owning instance, when they carry a different container id, or when
     * they come from another session after one is locked in.
     */
    public void receive(MeterDiagnosticsSnapshotPayload packet) {
        if (owner != null || packet.menu() != containerId
                || clientSession != null && !clientSession.equals(packet.session())) return;
        // Ignore snapshots older than the one already shown
        if (snapshot != null && packet.snapshot().serverTick() < snapshot.serverTick()) return;
        clientSession = packet.session();
        snapshot = packet.snapshot();
    }

    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

    @Override
    public boolean stillValid(Player player) {
        // Without an owner there is nothing on this side to re-check.
        if (owner == null) return true;
        // Repeats every check open made, and also requires the target to still resolve to the same
        // anchor instance in the owner's level.
        return player == owner && !owner.isSpectator()
                && target.getLevel() == owner.level()
                && MeterDiagnostics.live(owner.level(), target)
                && MeterDiagnostics.live(owner.level(), anchor)
                && owner.distanceToSqr(Vec3.atCenterOf(target.getBlockPos())) <= 64.0
                && MeterDiagnostics.anchor(owner.level(), target) == anchor
                && com.cynovio.powerworks.access.NetworkAccessService.permits(owner.level(),
                        anchor, owner.getUUID(), com.cynovio.powerworks.access.NetworkPermission.VIEW)
                && (!(target instanceof com.cynovio.powerworks.block.PowerNodeBlockEntity source)
                || com.cynovio.powerworks.access.NetworkAccessService.permits(owner.level(),
                        source, owner.getUUID(),
                        com.cynovio.powerworks.access.NetworkPermission.VIEW));
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Does nothing unless this is the owner's current menu, and closes the menu as soon as
        // validation fails.
        if (owner == null || owner.containerMenu != this) return;
        if (!stillValid(owner)) { owner.closeContainer(); return; }
        long now = owner.level().getGameTime();
        // Refresh the snapshot at most once every 20 ticks
        if (lastRefresh >= 0 && now >= lastRefresh && now - lastRefresh < 20) return;
        lastRefresh = now;
        if (!ServerPlayNetworking.canSend(owner, MeterDiagnosticsSnapshotPayload.TYPE)) {
            owner.closeContainer(); return;
        }
        // stillValid above has just checked the conditions capture requires, so capture does not
        // throw here.
        snapshot = MeterDiagnostics.capture(owner.level(), target, anchor);
        ServerPlayNetworking.send(owner, new MeterDiagnosticsSnapshotPayload(containerId, session, snapshot));
    }
}
