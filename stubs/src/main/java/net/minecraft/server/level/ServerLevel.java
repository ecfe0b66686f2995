// Stand-in for Minecraft's ServerLevel: a level on the server (ticking, players, saved data, client sync).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType, long seed) {
        super(dimension, dimensionType, server.registryAccess(), false);
        this.server = server;
        this.seed = seed;
    }

    @Override protected ChunkSource createChunkSource() { return new ServerChunkCache(this); }

    @Override public ServerChunkCache getChunkSource() { return (ServerChunkCache) super.getChunkSource(); }

    @Override public MinecraftServer getServer() { return server; }

    public long getSeed() { return seed; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /** One game tick: time, entities (players tick with the server), block entity tickers. */
    public void tick() {
        gameTime++;
        // Day time advances even with the daylight gamerule off, unlike the game.
        dayTime++;
        tickEntities(entity -> !(entity instanceof ServerPlayer));
        tickBlockEntities();
    }

    // ---- players

    public void addNewPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        addFreshEntity(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        players.remove(player);
        removeEntityEntry(player);
    }

    /** Tells every player's client the new state, then the block entity's update packet if it has one. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (players.isEmpty()) return;
        Packet<?> update = new ClientboundBlockUpdatePacket(pos.immutable(), newState);
        Packet<?> data = null;
        if (newState.hasBlockEntity()) {
            LevelChunk chunk = getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            BlockEntity entity = chunk == null ? null : chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
            if (entity != null) data = entity.getUpdatePacket();
        }
        // All players get the packets here, where the game sends them only to players tracking the
        // chunk.
        for (ServerPlayer player : List.copyOf(players)) {
            if (player.connection == null) continue;
            player.connection.send(update);
            if (data != null) player.connection.send(data);
        }
    }

    @Override
    public boolean mayInteract(Entity entity, BlockPos pos) {
        // Only the world border counts; the game also refuses players inside spawn protection.
        return !(entity instanceof Player) || getWorldBorder().isWithinBounds(pos);
    }

    /** Harness: sets the weather at once (1 or 0 for rain and thunder). */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        // clearTime and weatherTime are ignored, unlike the game, and the levels jump at once
        // rather than easing over ticks.
        setRainLevel(raining ? 1.0F : 0.0F);
        setThunderLevel(thundering ? 1.0F : 0.0F);
    }
}
