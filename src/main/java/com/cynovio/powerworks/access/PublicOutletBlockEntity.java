/*
 * Runs a public charging outlet in the world: players bind themselves to it, operators switch it
 * on and off, and the network controller moves energy through its account in a fixed sequence.
 * prepareTransfer records a quote along with the block's provider, facing and enabled state.
 * validateTransfer rechecks these in the same game tick and stores the accepted amounts, and
 * commitPaidTransfer settles exactly those amounts. publishTransfer then marks the entity changed,
 * after which another prepare is allowed. Saved data that cannot be parsed is kept as it was read
 * and written back, and while it is held the outlet offers no service.
 */
package com.cynovio.powerworks.access;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.network.PowerNetworkController;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class PublicOutletBlockEntity extends PowerNodeBlockEntity {
    public static final String KEY = "PublicOutlet";
    private PublicOutletAccount account = new PublicOutletAccount();
    /**
     * Raw saved record held when it could not be parsed; while non-null it disables service and is
     * saved back as it was read.
     */
    private Dynamic<?> rejectedData;
    /**
     * Quote from the latest prepareTransfer; cleared by commit, reset, load and networkStopped.
     */
    private PublicOutletAccount.Quote prepared;
    /**
     * Same object as prepared once validateTransfer accepted it, together with validatedInput and
     * validatedOutput.
     */
    private PublicOutletAccount.Quote validated;
    /**
     * Block facts captured at prepare time; validateTransfer refuses the payment if any of them
     * differ.
     */
    private Direction preparedFacing;
    private boolean preparedEnabled;
    /**
     * Set by a commit that moved energy; blocks new prepares until publishTransfer runs.
     */
    private boolean pendingPublication;
    private long validatedInput;
    private long validatedOutput;
    /**
     * Figures of the last commit, shown on the meter.
     */
    private long lastInput;
    private long lastOutput;
    private NetworkBinding preparedProvider;

    public PublicOutletBlockEntity(BlockPos position, BlockState state) {
        super(Powerworks.PUBLIC_OUTLET_ENTITY, position, state);
    }

    public net.minecraft.core.Direction facing() {
        return getBlockState().getValue(PublicOutletBlock.FACING);
    }

    public boolean enabled() {
        return getBlockState().getValue(PublicOutletBlock.ENABLED);
    }

    public PublicOutletAccount.Snapshot account() {
        return account.snapshot();
    }

    /** False while an unreadable saved record is being kept unchanged. */
    public boolean stateAvailable() {
        return rejectedData == null;
    }

    private ServerLevel server() {
        // Throws on a client level, so callers of this method work only on the server; it also
        // runs the saved data's thread check.
        if (!(level instanceof ServerLevel server)) {
            throw new IllegalStateException("Server outlet required");
        }
        NetworkSavedData.requireThread(server);
        return server;
    }

    private boolean live() {
        if (!(level instanceof ServerLevel server) || isRemoved()) {
            return false;
        }
        // Shifting block coordinates by 4 gives chunk coordinates; getChunkNow does not load
        // chunks, so an unloaded chunk counts as not live.
        var chunk = server.getChunkSource().getChunkNow(
                getBlockPos().getX() >> 4, getBlockPos().getZ() >> 4);
        // Also requires that the chunk still maps this position to this very instance and that the
        // block is still an outlet, so a stale or replaced entity does nothing.
        return chunk != null
                && chunk.getBlockEntity(getBlockPos(), LevelChunk.EntityCreationType.CHECK)
                        == this
                && getBlockState().getBlock() instanceof PublicOutletBlock;
    }

    /** True when the outlet is live, enabled, and its provider network offers public charging. */
    public boolean serviceAvailable() {
        // Checked before server() so clients and detached entities get false instead of an
        // exception.
        if (!live() || !enabled() || rejectedData != null) {
            return false;
        }
        NetworkSavedData saved = NetworkSavedData.get(server());
        var network = NetworkAccessService.network(saved.registry(), this);
        // Service also needs saved data to be available, the outlet to resolve to a network, and
        // that network's effective public policy to be enabled.
        return saved.available() && network != null
                && saved.publicCharging().policy(network).enabled();
    }

    public UUID recipientNetwork() {
        // Gives null when saved data is unavailable or nothing is bound; otherwise whatever
        // authorizedNetwork returns for the registry.
        NetworkBinding recipient = account.snapshot().recipient();
        NetworkSavedData saved = NetworkSavedData.get(server());
        return saved.available() && recipient != null
                ? recipient.authorizedNetwork(saved.registry()) : null;
    }

    /** Owner of the prepared transfer's recipient while it may draw input, otherwise null. */
    public UUID publicRecipient() {
        // A quote with positive input always has a recipient, since the Quote constructor rejects
        // nonzero limits without one.
        return prepared != null && prepared.inputLimit() > 0
                ? prepared.before().recipient().owner() : null;
    }

    /** Whether the player may connect or disconnect at the front face with empty hands. */
    public boolean permitsFrontUse(ServerPlayer player, net.minecraft.core.Direction side) {
        // 64.0 is a squared distance, so the player must be within 8 blocks of the centre; the
        // getEntity check requires that this player object is the one the level holds.
        if (!live() || player.level() != level || player.isSpectator()
                || player.isShiftKeyDown() || side != facing()
                || !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()
                || player.distanceToSqr(Vec3.atCenterOf(getBlockPos())) > 64.0
                || server().getEntity(player.getUUID()) != player) {
            return false;
        }
        NetworkBinding recipient = account.snapshot().recipient();
        // A bound outlet may be used at the front only by its bound customer, to disconnect; an
        // unbound one only while public service is available, to connect.
        if (recipient != null) {
            return recipient.owner().equals(player.getUUID());
        }
        return serviceAvailable();
    }

    public boolean interact(ServerPlayer player, net.minecraft.core.Direction side) {
        ServerLevel server = server();
        if (!live() || player.level() != level || player.isSpectator()
                || player.distanceToSqr(Vec3.atCenterOf(getBlockPos())) > 64.0
                || !player.getMainHandItem().isEmpty()
                || !player.getOffhandItem().isEmpty()
                || server.getEntity(player.getUUID()) != player) {
            return false;
        }
        // Sneaking with empty hands releases the customer from the front, or opens management from
        // any other side for a player with MANAGE permission.
        if (player.isShiftKeyDown()) {
            if (side == facing()) {
                // Read before release because rebinding discards the stored energy; the message
                // reports what was dropped.
                long cancelled = account.snapshot().stored();
                boolean released = releaseCustomer(player);
                if (released) {
                    message(player, "disconnected", cancelled);
                }
                return released;
            }
            return NetworkAccessService.permits(server, this, player.getUUID(),
                    NetworkPermission.MANAGE) && NetworkManagement.open(player, this);
        }
        if (side == facing()) {
            if (!permitsFrontUse(player, side)) {
                return false;
            }
            // permitsFrontUse already ensured the player is the bound customer when one exists.
            NetworkBinding current = account.snapshot().recipient();
            if (current != null) {
                long cancelled = account.snapshot().stored();
                account.connect(null);
                setChanged();
                message(player, "disconnected", cancelled);
                return true;
            }
            try {
                // Binds to the player's home network; argument or state errors here are reported
                // as a denied placement instead of propagating.
                NetworkPolicy home = NetworkSavedData.get(server)
                        .homeNetwork(server, player.getUUID());
                account.connect(new NetworkBinding(home.id(), player.getUUID()));
                setChanged();
                message(player, "connected");
                return true;
            } catch (IllegalArgumentException | IllegalStateException occupied) {
                player.sendOverlayMessage(Component.translatable(
                        "message.powerworks.access_placement_denied"));
                return false;
            }
        }
        // Any other face toggles the ENABLED property for players with OPERATE permission.
        if (!NetworkAccessService.permits(server, this, player.getUUID(),
                NetworkPermission.OPERATE)) {
            return false;
        }
        server.setBlock(getBlockPos(), getBlockState().setValue(PublicOutletBlock.ENABLED,
                !enabled()), Block.UPDATE_ALL);
        message(player, enabled() ? "enabled" : "disabled");
        return true;
    }

    /** Disconnects the current customer for a nearby player who may manage the network. */
    public boolean releaseCustomer(ServerPlayer player) {
        ServerLevel server = server();
        // Needs the same presence checks as front use plus MANAGE permission, but neither the
        // front face nor the bound customer's identity.
        if (live() && player.level() == level && !player.isSpectator()
                && server.getEntity(player.getUUID()) == player
                && !(player.distanceToSqr(Vec3.atCenterOf(getBlockPos())) > 64.0)
                && NetworkAccessService.permits(server, this, player.getUUID(),
                        NetworkPermission.MANAGE)) {
            // Any stored energy is discarded with the binding.
            account.connect(null);
            setChanged();
            return true;
        }
        return false;
    }

    private void message(ServerPlayer player, String action, Object... arguments) {
        player.sendOverlayMessage(Component.translatable(
                "message.powerworks.outlet." + action, arguments));
    }

    /** Discards the account, any kept unreadable record and any pending transfer. */
    public void resetItemAuthority() {
        // Called only for its server and thread check.
        server();
        account = new PublicOutletAccount();
        rejectedData = null;
        validated = null;
        prepared = null;
        pendingPublication = false;
    }

    public PublicOutletAccount.Quote prepareTransfer() {
        ServerLevel server = server();
        // A committed transfer that moved energy must be published before the next one is
        // prepared.
        if (!live() || pendingPublication) {
            throw new IllegalStateException("Outlet cannot prepare this transfer");
        }
        preparedProvider = networkBinding();
        preparedFacing = facing();
        preparedEnabled = enabled();
        validated = null;
        // The quote has nonzero limits only if service is available and the bound customer
        // resolves to a network.
        prepared = account.quote(server.getGameTime(),
                serviceAvailable() && recipientNetwork() != null);
        return prepared;
    }

    public void validateTransfer(long input, long output) {
        // Cleared first so any failure below leaves no validated payment behind.
        validated = null;
        ServerLevel server = server();
        // The payment must come in the tick it was quoted for, with the same provider binding,
        // facing and enabled state as at prepare time.
        if (prepared == null || prepared.tick() != server.getGameTime() || !live()
                || !Objects.equals(preparedProvider, networkBinding())
                || preparedFacing != facing() || preparedEnabled != enabled()) {
            throw new SecurityException("Outlet changed before payment");
        }
        account.validate(prepared, input, output);
        // Zero amounts pass even after service is lost, but any real movement needs service and a
        // resolvable customer at validation time too.
        if ((input > 0 || output > 0)
                && (!serviceAvailable() || recipientNetwork() == null)) {
            throw new SecurityException("Outlet service revoked before payment");
        }
        validated = prepared;
        validatedInput = input;
        validatedOutput = output;
    }

    /** Accepted only while the network controller is committing this outlet's transfer. */
    public void commitPaidTransfer(long input, long output) {
        // The controller must report that it is committing this outlet with this input, and the
        // amounts must equal what validateTransfer accepted for the current quote.
        if (!PowerNetworkController.isCommittingOutletTransfer(this, input)
                || validated == null || validated != prepared || input != validatedInput
                || output != validatedOutput) {
            throw new SecurityException("Outlet has no validated payment");
        }
        account.settle(validated, input, output);
        prepared = null;
        validated = null;
        lastInput = input;
        lastOutput = output;
        // Only a transfer that moved energy needs saving.
        pendingPublication = input != 0 || output != 0;
    }

    /** Marks the outlet changed once after a committed transfer that moved energy. */
    public void publishTransfer() {
        if (!pendingPublication) {
            return;
        }
        pendingPublication = false;
        setChanged();
    }

    /** Drops any pending quote and the last transfer figures. */
    public void networkStopped() {
        // pendingPublication is left set, so an unpublished commit still blocks the next prepare.
        validated = null;
        prepared = null;
        lastOutput = 0;
        lastInput = 0;
    }

    @Override
    public void serverTick() {
        if (live()) {
            boolean service = serviceAvailable();
            boolean connected = recipientNetwork() != null;
            // Mirrors service and connection into block state properties; setBlock runs only when
            // one differs, with UPDATE_CLIENTS.
            BlockState desired = getBlockState().setValue(PublicOutletBlock.PUBLIC, service)
                    .setValue(PublicOutletBlock.CONNECTED, connected);
            if (desired != getBlockState()) {
                level.setBlock(getBlockPos(), desired, Block.UPDATE_CLIENTS);
            }
        }
        super.serverTick();
    }

    @Override
    public void showMeter(Player player) {
        super.showMeter(player);
        player.sendSystemMessage(Component.translatable(
                "message.powerworks.outlet.meter", account.snapshot().stored(),
                PublicOutletAccount.CAPACITY, lastInput, lastOutput));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries no data, so account contents stay on the server.
        return new CompoundTag();
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket
            getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // A record that was not parsed is written back as it was read, in place of the current
        // account.
        if (rejectedData != null) {
            output.store(KEY, Codec.PASSTHROUGH, rejectedData);
            return;
        }
        PublicOutletAccount.Snapshot snapshot = account.snapshot();
        CompoundTag data = new CompoundTag();
        // Schema 1 layout; Network and Owner are written only when a customer is bound, which
        // loadAdditional checks.
        data.putInt("Schema", 1);
        data.putLong("Revision", snapshot.revision());
        data.putLong("Stored", snapshot.stored());
        if (snapshot.recipient() != null) {
            data.putString("Network", snapshot.recipient().network().toString());
            data.putString("Owner", snapshot.recipient().owner().toString());
        }
        output.store(KEY, CompoundTag.CODEC, data);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Transfer state never survives a load; quotes, pending publication and meter figures
        // start over.
        account = new PublicOutletAccount();
        validated = null;
        prepared = null;
        pendingPublication = false;
        lastInput = lastOutput = 0;
        // Held as rejected until parsing below succeeds; an absent key leaves a fresh unbound
        // account.
        rejectedData = input.read(KEY, Codec.PASSTHROUGH).orElse(null);
        if (rejectedData == null) {
            return;
        }
        try {
            Tag converted = rejectedData.convert(NbtOps.INSTANCE).getValue();
            // Each early return keeps the record in rejectedData, so the outlet stays unavailable
            // and saves it back.
            if (!(converted instanceof CompoundTag data)) {
                return;
            }
            boolean bound = data.contains("Network") || data.contains("Owner");
            // The key set must match one of the two layouts exactly and the numeric entries must
            // have their exact tag types, so partial or extra data stays unparsed.
            if (!data.keySet().equals(bound
                    ? Set.of("Schema", "Revision", "Stored", "Network", "Owner")
                    : Set.of("Schema", "Revision", "Stored"))
                    || !(data.get("Schema") instanceof IntTag)
                    || data.getIntOr("Schema", -1) != 1
                    || !(data.get("Revision") instanceof LongTag)
                    || !(data.get("Stored") instanceof LongTag)) {
                return;
            }
            NetworkBinding recipient = bound ? NetworkBinding.parse(
                    data.getStringOr("Network", ""), data.getStringOr("Owner", ""))
                    .orElse(null) : null;
            // A binding that is present but cannot be parsed keeps the record rather than loading
            // it unbound.
            if (bound && recipient == null) {
                return;
            }
            long revision = data.getLongOr("Revision", -1);
            // A revision at Long.MAX_VALUE could never be advanced by validate or connect, so the
            // record is kept unparsed.
            if (revision == Long.MAX_VALUE) {
                return;
            }
            // The Snapshot constructor throws IllegalArgumentException for a negative revision or
            // a stored amount outside 0 to 64, which the catch below turns into a kept record.
            account = new PublicOutletAccount(new PublicOutletAccount.Snapshot(
                    revision, recipient, data.getLongOr("Stored", -1)));
            // Cleared only after the account was built.
            rejectedData = null;
        } catch (IllegalArgumentException malformed) {
            // The unreadable record is kept and saved back unchanged.
        }
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        // The outlet record is dropped from the data written by this call.
        output.discard(KEY);
    }
}
