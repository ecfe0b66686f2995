// Stand-in for Minecraft's MinecraftServer: the in-process server a harness creates, ticks and stops.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import org.jetbrains.annotations.Nullable;

public class MinecraftServer implements Executor {
    private final RegistryAccess.Frozen registryAccess = RegistryAccess.all();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final RecipeManager recipeManager = new RecipeManager();
    private final Commands commands;
    private final PlayerList playerList;
    private final ServerLevel overworld;
    private @Nullable Path worldPath;
    private Thread serverThread;
    private int tickCount;
    private boolean running;

    static {
        // Registers the vanilla blocks, fluids, items and entity types under their ids before anything looks them up.
        java.util.Objects.requireNonNull(net.minecraft.world.level.block.Blocks.AIR);
        java.util.Objects.requireNonNull(net.minecraft.world.level.material.Fluids.EMPTY);
        java.util.Objects.requireNonNull(net.minecraft.world.item.Items.AIR);
        java.util.Objects.requireNonNull(net.minecraft.world.entity.EntityType.PLAYER);
    }

    /** Starts a server with an overworld: fires SERVER_STARTING, makes the overworld, fires SERVER_STARTED. */
    public MinecraftServer() {
        this.serverThread = Thread.currentThread();
        this.commands = new Commands(Commands.CommandSelection.DEDICATED, CommandBuildContext.simple(registryAccess, FeatureFlags.DEFAULT_FLAGS));
        this.playerList = new PlayerList(this);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        this.overworld = new ServerLevel(this, Level.OVERWORLD, DimensionType.DEFAULT_OVERWORLD, 0L);
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    // ---- ticking

    /** One server tick: queued tasks, START_SERVER_TICK, the overworld (START/END_LEVEL_TICK around its tick), END_SERVER_TICK, then the players. */
    public void tickServer() {
        // The server thread becomes whichever thread ticks, so isSameThread and execute follow the
        // caller; Minecraft keeps one fixed server thread.
        serverThread = Thread.currentThread();
        runAllTasks();
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        tickCount++;
        ServerTickEvents.START_LEVEL_TICK.invoker().onStartTick(overworld);
        overworld.tick();
        ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(overworld);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        // Players tick after END_SERVER_TICK here; in Minecraft the player list ticks inside the
        // tick, before END_SERVER_TICK fires.
        playerList.tick();
    }

    /** Harness: runs the given number of ticks. */
    public void tickServer(int ticks) {
        for (int i = 0; i < ticks; i++) tickServer();
    }

    public int getTickCount() { return tickCount; }

    /** Fires SERVER_STOPPING, disconnects the players, saves the level's data, fires SERVER_STOPPED. */
    public void stop() {
        if (!running) return;
        running = false;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) playerList.remove(player);
        overworld.getDataStorage().saveAndJoin();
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

    public ServerLevel overworld() { return overworld; }

    /**
     * Only the overworld exists here; Minecraft also runs the Nether and the End.
     */
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }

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

}
