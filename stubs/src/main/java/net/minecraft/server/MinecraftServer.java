// Stand-in for Minecraft's MinecraftServer: the in-process server a harness creates, ticks and stops.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import org.jetbrains.annotations.Nullable;

public class MinecraftServer implements Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess.Frozen registryAccess = RegistryAccess.all();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final RecipeManager recipeManager = new RecipeManager();
    private final Commands commands;
    private final PlayerList playerList;
    private final long seed;
    private @Nullable Path worldPath;
    private Thread serverThread;
    private int tickCount;
    private boolean running;
    private int spawnProtectionRadius;

    static {
        // Registers the vanilla blocks, fluids, items and entity types under their ids before anything looks them up.
        java.util.Objects.requireNonNull(net.minecraft.world.level.block.Blocks.AIR);
        java.util.Objects.requireNonNull(net.minecraft.world.level.material.Fluids.EMPTY);
        java.util.Objects.requireNonNull(net.minecraft.world.item.Items.AIR);
        java.util.Objects.requireNonNull(net.minecraft.world.entity.EntityType.PLAYER);
    }

    /** Starts a server with an overworld: fires SERVER_STARTING, makes the overworld, fires SERVER_STARTED. */
    public MinecraftServer() { this(0L, null); }

    public MinecraftServer(long seed, @Nullable Path worldPath) {
        this.serverThread = Thread.currentThread();
        this.seed = seed;
        this.worldPath = worldPath;
        this.commands = new Commands(Commands.CommandSelection.DEDICATED, CommandBuildContext.simple(registryAccess, FeatureFlags.DEFAULT_FLAGS));
        this.playerList = new PlayerList(this);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        createLevel(Level.OVERWORLD, DimensionType.DEFAULT_OVERWORLD);
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** Harness: adds another dimension (e.g. Level.NETHER with DimensionType.DEFAULT_NETHER). */
    public ServerLevel createLevel(ResourceKey<Level> dimension, DimensionType type) {
        ServerLevel level = new ServerLevel(this, dimension, type, seed);
        levels.put(dimension, level);
        return level;
    }

    // ---- ticking

    /** One server tick: queued tasks, START_SERVER_TICK, each level (START/END_LEVEL_TICK around level.tick()), END_SERVER_TICK, then the players. */
    public void tickServer() { tickServer(() -> true); }

    public void tickServer(BooleanSupplier haveTime) {
        serverThread = Thread.currentThread();
        runAllTasks();
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        tickCount++;
        for (ServerLevel level : levels.values()) {
            ServerTickEvents.START_LEVEL_TICK.invoker().onStartTick(level);
            level.tick(haveTime);
            ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        playerList.tick();
    }

    /** Harness: runs the given number of ticks. */
    public void tickServer(int ticks) {
        for (int i = 0; i < ticks; i++) tickServer();
    }

    public int getTickCount() { return tickCount; }

    public boolean isRunning() { return running; }

    /** Fires SERVER_STOPPING, disconnects the players, saves the levels' data, fires SERVER_STOPPED. */
    public void stop() {
        if (!running) return;
        running = false;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) playerList.remove(player);
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().saveAndJoin();
            level.close();
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    // ---- thread and tasks

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    // ---- levels, registries, players, commands, recipes

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    /** The world directory (a temporary one unless the harness gave one). */
    public Path getWorldPath(LevelResource resource) {
        if (worldPath == null) {
            try {
                worldPath = Files.createTempDirectory("world");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return worldPath.resolve(resource.getId()).normalize();
    }

    /** Harness: protects blocks within this many blocks (square) of the world spawn (0, 0) from players. */
    public void setSpawnProtectionRadius(int radius) { spawnProtectionRadius = radius; }

    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) {
        if (spawnProtectionRadius <= 0 || level.dimension() != Level.OVERWORLD) return false;
        return Math.max(Math.abs(pos.getX()), Math.abs(pos.getZ())) <= spawnProtectionRadius;
    }
}
