/*
 * Stores a tank's water in whole-bucket milliliters, together with a revision counter and an
 * identity UUID, and lets a pump move one bucket at a time through a claim token. The pump calls
 * prepareTransfer to reserve a delta for the current game tick, then applyTransferQuietly to
 * change the volume once the pump authorizes it. It then calls closeTransfer to release the claim,
 * and publishTransfer to sync the block's fill level. Restoring, placing, loading, changing the
 * block state or removing the entity all close the active claim and bump the revision, so older
 * tokens stop matching. The menu reads the volume through a one-slot ContainerData.
 */
package com.cynovio.powerworks.water;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.cynovio.powerworks.Powerworks;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Visible water ledger bound to its current block entity, with at most one active transfer claim. */
public final class WaterTankBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Volumes must be whole buckets between 0 and 64 buckets.
     */
    public static final int CAPACITY_ML = 64_000, BUCKET_ML = 1_000;
    public static final String ID_KEY = "TankId";
    private int waterMl;
    /**
     * Bumped on every applied transfer and every invalidation; a claim snapshots it, so any change
     * in between makes the claim fail.
     */
    private long revision;
    /**
     * Replaced on placement, and on load unless a well-formed saved id is found; claims compare
     * their snapshot against it.
     */
    private UUID tankId = UUID.randomUUID();
    /**
     * The single outstanding claim, or null when none is open.
     */
    private Transfer active;
    /**
     * Slot 0 exposes the live volume to the menu; writes from the menu side are ignored.
     */
    private final ContainerData menuData = new ContainerData() {
        @Override public int get(int slot) { return slot == 0 ? waterMl : 0; }
        @Override public void set(int slot, int value) {}
        @Override public int getCount() { return 1; }
    };

    /** Process-local claim checked only at the same-entity commit boundary. */
    public static final class Transfer {
        private final WaterTankBlockEntity tank;
        private final WaterPumpBlockEntity owner;
        private final ServerLevel world;
        private final UUID identity;
        /**
         * Snapshots taken at creation; the claim is only good within the same game tick and tank
         * revision.
         */
        private final long tick, revision;
        private final int deltaMl, beforeMl;
        /**
         * applied is set by applyTransferQuietly and closed by closeTransfer or invalidation;
         * publishTransfer needs both and sets published so it runs once.
         */
        private boolean applied, closed, published;
        /**
         * The tank revision right after applying, which lets publishTransfer detect any later
         * write.
         */
        private long appliedRevision;
        /**
         * Only prepareTransfer creates tokens, snapshotting the tank id, game tick, revision and
         * current volume.
         */
        private Transfer(WaterTankBlockEntity tank, WaterPumpBlockEntity owner, ServerLevel world, int deltaMl) {
            this.tank = tank;
            this.owner = owner;
            this.world = world;
            identity = tank.tankId;
            tick = world.getGameTime();
            revision = tank.revision;
            this.deltaMl = deltaMl;
            beforeMl = tank.waterMl;
        }
        public WaterTankBlockEntity tank() { return tank; }
        public WaterPumpBlockEntity owner() { return owner; }
        public long tick() { return tick; }
        public int deltaMl() { return deltaMl; }
        public int beforeMl() { return beforeMl; }
        public boolean applied() { return applied; }
    }

    public WaterTankBlockEntity(BlockPos position, BlockState state) { super(Powerworks.WATER_TANK_ENTITY, position, state); }
    public int waterMl() { return waterMl; }
    public long revision() { return revision; }
    public UUID tankId() { return tankId; }
    /**
     * For example, 3000 passes, while 2500 (not a whole bucket), 65000 (over capacity) and -1000
     * fail.
     */
    public static boolean validVolume(int milliliters) { return milliliters >= 0 && milliliters <= CAPACITY_ML && milliliters % BUCKET_ML == 0; }

    /**
     * True only on a server level when this object is the live entity at its position in an
     * already loaded chunk, its cached state matches the chunk, and the block is a water tank;
     * getChunkNow yields null for unloaded chunks instead of loading them, and >> 4 turns block
     * coordinates into chunk coordinates, e.g. x = -1 gives chunk -1.
     */
    public boolean current() {
        if (!(level instanceof ServerLevel server) || isRemoved()) return false;
        var position = getBlockPos();
        var chunk = server.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
        return chunk != null && chunk.getBlockEntity(position, LevelChunk.EntityCreationType.CHECK) == this && chunk.getBlockState(position) == getBlockState() && getBlockState().getBlock() instanceof WaterTankBlock;
    }

    /**
     * Every mutating entry point calls this first and gets an exception, not a flag, when off the
     * server thread or detached.
     */
    private ServerLevel requireCurrentThread() {
        if (level instanceof ServerLevel server && server.getServer().isSameThread() && current()) return server;
        throw new IllegalStateException("Tank mutation requires its current server entity and thread");
    }
    /**
     * The same liveness check for the pump, plus a same-level requirement, but with no check on
     * the block type.
     */
    private static boolean ownerCurrent(ServerLevel world, WaterPumpBlockEntity owner) {
        if (owner == null || owner.isRemoved() || owner.getLevel() != world) return false;
        var position = owner.getBlockPos();
        var chunk = world.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
        return chunk != null && chunk.getBlockEntity(position, LevelChunk.EntityCreationType.CHECK) == owner && chunk.getBlockState(position) == owner.getBlockState();
    }

    /**
     * Throws unless the delta is exactly one bucket in either direction; otherwise returns null
     * when the tank is busy this tick, the pump is gone, or the result would leave the range.
     */
    public Transfer prepareTransfer(WaterPumpBlockEntity owner, int deltaMl) {
        ServerLevel world = requireCurrentThread();
        if (deltaMl != BUCKET_ML && deltaMl != -BUCKET_ML) throw new IllegalArgumentException("Whole-bucket transfer required");
        // A leftover claim from an earlier tick, or one whose pump is no longer live, is closed so
        // that a new one can be made.
        if (active != null && (active.tick != world.getGameTime() || !ownerCurrent(world, active.owner))) closeTransfer(active);
        // For example, a full tank at 64000 asked for +1000 gives 65000 and returns null, as does
        // an empty tank asked for -1000.
        if (active != null || !ownerCurrent(world, owner) || !validVolume(waterMl + deltaMl)) return null;
        active = new Transfer(this, owner, world, deltaMl);
        return active;
    }
    /** Full validation, including the chunk checks for this tank and the owning pump. */
    public boolean validTransfer(Transfer token) {
        // Every snapshot in the token must still match (tick, tank id, revision and volume), so
        // any write since prepareTransfer makes this false.
        return token != null && token == active && token.tank == this && !token.closed && !token.applied && level == token.world && token.world.getServer().isSameThread() && current() && token.tick == token.world.getGameTime() && tankId.equals(token.identity) && revision == token.revision && waterMl == token.beforeMl && validVolume(waterMl + token.deltaMl) && ownerCurrent(token.world, token.owner);
    }

    /** Validation of the claim against this tank's own state only, without reading chunks or the owner. */
    boolean validTransferPure(Transfer token) {
        return token != null && token == active && token.tank == this && !token.closed && !token.applied
                && level == token.world && token.world.getServer().isSameThread() && !isRemoved()
                && token.tick == token.world.getGameTime()
                && tankId.equals(token.identity) && revision == token.revision && waterMl == token.beforeMl
                && validVolume(waterMl + token.deltaMl);
    }

    /** Applies the claimed delta without publishing it; the owner must authorize the commit. */
    public boolean applyTransferQuietly(Transfer token) {
        // The range needs no recheck here: waterMl must equal beforeMl, and prepareTransfer
        // already checked beforeMl + deltaMl. The pump's authorizesTankCommit is the last
        // condition, so it only runs when every snapshot check has passed.
        if (token == null || token != active || token.tank != this || token.closed || token.applied || level != token.world || !token.world.getServer().isSameThread() || token.tick != token.world.getGameTime() || !tankId.equals(token.identity) || revision != token.revision || waterMl != token.beforeMl || !token.owner.authorizesTankCommit(this, token)) return false;
        // For example, 3000 + (-1000) stores 2000; the token stays active until closeTransfer.
        waterMl = token.beforeMl + token.deltaMl;
        ++revision;
        token.applied = true;
        token.appliedRevision = revision;
        return true;
    }

    /** Closes a reservation without changing the stored water. */
    public void closeTransfer(Transfer token) {
        // Tokens that are null or belong to another tank are ignored; closing the same token twice
        // has no further effect.
        if (token == null || token.tank != this) return;
        // The thread check applies only on a server level; elsewhere the token is closed without
        // it.
        if (level instanceof ServerLevel server && !server.getServer().isSameThread()) throw new IllegalStateException("Tank claim closure requires the server thread");
        token.closed = true;
        if (active == token) active = null;
    }

    /** Publishes a quietly applied transfer once it has been closed and nothing changed since. */
    public void publishTransfer(Transfer token) {
        // Skips publication if any write followed the apply, for example a restoreWater bumping
        // the revision, or if a newer claim is already open.
        if (token == null || token.tank != this || !token.applied || !token.closed || token.published || active != null || !current() || !token.world.getServer().isSameThread() || revision != token.appliedRevision || waterMl != token.beforeMl + token.deltaMl || !tankId.equals(token.identity)) return;
        token.published = true;
        publishWater();
    }
    /**
     * The revision is bumped even when no claim is open, so an applied but unpublished token also
     * stops matching.
     */
    private void invalidateClaim() { if (active != null) { active.closed = true; active = null; } ++revision; }

    /**
     * Throws for a volume that is not a whole bucket in range, then always publishes the new
     * level.
     */
    public void restoreWater(int milliliters) {
        requireCurrentThread();
        if (!validVolume(milliliters)) throw new IllegalArgumentException("Invalid water tank volume");
        invalidateClaim();
        waterMl = milliliters;
        publishWater();
    }

    /**
     * Also gives the tank a fresh identity, so claims made against the old id can no longer pass.
     */
    public void initializePlacedWater(int milliliters) {
        requireCurrentThread();
        if (!validVolume(milliliters)) throw new IllegalArgumentException("Invalid placed tank volume");
        invalidateClaim();
        tankId = UUID.randomUUID();
        waterMl = milliliters;
        publishWater();
    }

    /** Brings the block state's fill level in line with the stored water after load. */
    public void reconcilePresentationOnLoad() {
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread() || !current()) return;
        var state = getBlockState();
        if (state.getValue(WaterTankBlock.LEVEL) != visibleLevel()) level.setBlock(getBlockPos(), state.setValue(WaterTankBlock.LEVEL, visibleLevel()), 2);
    }
    /**
     * Rounds up to quarters of capacity and is 0 only when empty: 1000 gives (4000 + 63999) /
     * 64000 = 1, 17000 gives 2, and 64000 gives 4; the largest product, 256000, cannot overflow.
     */
    private int visibleLevel() { return waterMl == 0 ? 0 : ((waterMl * 4 + CAPACITY_ML - 1) / CAPACITY_ML); }
    /**
     * setChanged runs before the current() check, so the entity is still marked for saving when it
     * is not live.
     */
    private void publishWater() {
        setChanged();
        if (!current()) return;
        var state = getBlockState();
        int visible = visibleLevel();
        // Flag 2 sends the change to clients; when the fill level is unchanged, sendBlockUpdated
        // still pushes the new volume through the update packet.
        if (state.getValue(WaterTankBlock.LEVEL) != visible) level.setBlock(getBlockPos(), state.setValue(WaterTankBlock.LEVEL, visible), 2);
        else level.sendBlockUpdated(getBlockPos(), state, state, 2);
    }

    @Override public Component getDisplayName() { return Component.translatable("container.powerworks.water_tank"); }
    @Override public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) { return new WaterTankMenu(syncId, inventory, this, menuData); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * Clients receive the same two values that are saved to disk.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { var tag = new CompoundTag(); tag.putInt("WaterMl", waterMl); tag.putString(ID_KEY, tankId.toString()); return tag; }

    @Override protected void saveAdditional(ValueOutput output) { super.saveAdditional(output); output.putInt("WaterMl", waterMl); output.putString(ID_KEY, tankId.toString()); }
    /**
     * A missing or malformed WaterMl loads as empty; reading it as a raw Dynamic accepts only a
     * real IntTag that holds a valid volume.
     */
    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        invalidateClaim();
        waterMl = 0;
        var saved = input.read("WaterMl", Codec.PASSTHROUGH);
        if (saved.isPresent() && saved.get().getValue() instanceof IntTag tag && validVolume(tag.intValue())) waterMl = tag.intValue();
        // The saved id is kept only if it is 36 characters long and round-trips through
        // UUID.fromString unchanged, so any non-canonical spelling gets a fresh random id instead.
        tankId = UUID.randomUUID();
        var id = input.read(ID_KEY, Codec.PASSTHROUGH);
        if (id.isPresent() && id.get().getValue() instanceof StringTag tag && tag.value().length() == 36) try { UUID value = UUID.fromString(tag.value()); if (value.toString().equals(tag.value())) tankId = value; } catch (IllegalArgumentException ignored) {}
        // Fixes the fill level only when the entity is already live on the server thread.
        if (level instanceof ServerLevel server && server.getServer().isSameThread() && current()) reconcilePresentationOnLoad();
    }

    @Override protected void applyImplicitComponents(DataComponentGetter components) { super.applyImplicitComponents(components); components.get(DataComponents.CUSTOM_DATA); components.get(DataComponents.MAX_STACK_SIZE); }
    /**
     * Strips the water and id keys from the output when components are written.
     */
    @Override public void removeComponentsFromTag(ValueOutput output) { super.removeComponentsFromTag(output); output.discard("WaterMl"); output.discard(ID_KEY); }
    /**
     * Only a different state instance ends the claim and bumps the revision; setting the identical
     * state leaves both intact.
     */
    @Override public void setBlockState(BlockState state) { if (state != getBlockState()) invalidateClaim(); super.setBlockState(state); }
    /**
     * Removal ends any open claim before the entity detaches.
     */
    @Override public void setRemoved() { invalidateClaim(); super.setRemoved(); }
}
