// Stand-in for the Minecraft client: one in-process client attached to a server player; it ticks and records frames.
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.impl.client.FabricClientHooks;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Gui gui = new Gui(this);
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    private final SoundManager soundManager = new SoundManager(options);
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private ClientPacketListener connection;
    private Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> blockEntityRenderers = Map.of();
    private int guiWidth = 480;
    private int guiHeight = 320;

    /** What one frame drew: the level submits (world coordinates), the held item layers and the GUI. */
    public record Frame(LevelRenderState levelState, SubmitNodeStorage level, SubmitNodeStorage hands,
                        GuiGraphicsExtractor gui, boolean vanillaOutline) {
    }

    public static Minecraft getInstance() {
        // Creates the client on the first call; the real client sets this instance once, when it
        // starts, and returns null before that.
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    // ---- attaching -------------------------------------------------------------------------------------------

    /**
     * Connects this client to the server player: a client level copied from the player's level, a local player
     * mirroring it, packets both ways, block entity renderers, and Fabric's join events.
     */
    public LocalPlayer attach(ServerPlayer server) {
        if (connection != null) disconnect();
        gui.setScreen(null);
        connection = new ClientPacketListener(this, server);
        level = new ClientLevel(this, server.level());
        copyBlocks(server.level(), level);
        player = new LocalPlayer(this, level, connection, server);
        gameMode = new MultiPlayerGameMode(connection);
        blockEntityRenderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(font));
        server.connection.clientSink = connection::enqueue;
        mouseHandler.grabMouse();
        FabricClientHooks.onJoin(this, connection);
        pick();
        return player;
    }

    /** Drops the connection: Fabric's disconnect event, no level, player or screen. */
    public void disconnect() {
        if (connection == null) return;
        FabricClientHooks.onDisconnect(this, connection);
        connection.serverPlayer().connection.clientSink = null;
        gui.setScreen(null);
        soundManager.stop();
        connection = null;
        level = null;
        player = null;
        gameMode = null;
        hitResult = null;
        tasks.clear();
    }

    /** Copies the blocks and block entity data of the server level's loaded chunks, as chunk packets would. */
    private static void copyBlocks(Level from, ClientLevel to) {
        List<BlockEntity> entities = new ArrayList<>();
        for (LevelChunk chunk : from.getChunkSource().loadedChunks()) {
            chunk.getBlockStates().forEach((pos, state) -> to.setBlock(pos, state, 19));
            entities.addAll(chunk.getBlockEntities().values());
        }
        for (BlockEntity blockEntity : entities) {
            BlockEntity copy = to.getBlockEntity(blockEntity.getBlockPos());
            if (copy != null && copy.getType() == blockEntity.getType()) {
                to.loadBlockEntity(copy, blockEntity.getUpdateTag(from.registryAccess()));
            }
        }
    }

    // ---- ticking ---------------------------------------------------------------------------------------------

    /** One client tick, in the order of the real client. */
    public void tick() {
        if (connection != null) connection.handlePackets();
        runTasks();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (player != null) player.copyFromServer();
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        pick();
        if (level != null && !isPaused()) level.tick();
        soundManager.tick(isPaused());
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Aims like the real client: the block the camera looks at within the block interaction range. */
    private void pick() {
        Entity camera = getCameraEntity();
        if (camera == null || level == null) {
            hitResult = null;
            return;
        }
        Vec3 eye = camera.getEyePosition();
        Vec3 end = eye.add(camera.getViewVector(1.0F).scale(player.blockInteractionRange()));
        // Only blocks are hit and fluids are ignored; the real client also picks entities within
        // entity interaction range, so hitResult is never an entity hit here.
        hitResult = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, camera));
    }

    // ---- rendering -------------------------------------------------------------------------------------------

    public Frame renderFrame() {
        return renderFrame(1.0F);
    }

    /**
     * One frame: level render events, block entity renderers (within their view distance), the block outline,
     * the held items in first person, the HUD elements and the current screen. Nothing is drawn; all is recorded.
     */
    public Frame renderFrame(float partialTick) {
        LevelRenderState state = new LevelRenderState();
        SubmitNodeStorage world = new SubmitNodeStorage(Vec3.ZERO);
        SubmitNodeStorage hands = new SubmitNodeStorage();
        boolean vanillaOutline = false;
        Entity camera = getCameraEntity();
        if (level != null && camera != null) {
            Vec3 cameraPos = camera.getEyePosition(partialTick);
            state.cameraRenderState.pos = cameraPos;
            state.blockOutlineRenderState = outline();
            world = new SubmitNodeStorage(cameraPos);
            PoseStack pose = new PoseStack();
            LevelRenderContext context = levelRenderContext(state, world, pose);
            LevelRenderEvents.START_MAIN.invoker().startMain(context);
            submitBlockEntities(state, world, cameraPos, partialTick);
            LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);
            if (state.blockOutlineRenderState != null) {
                vanillaOutline = LevelRenderEvents.BEFORE_BLOCK_OUTLINE.invoker()
                        .beforeBlockOutline(context, state.blockOutlineRenderState);
            }
            if (options.getCameraType().isFirstPerson() && player != null) submitHands(hands);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(guiWidth, guiHeight);
        if (player != null) FabricClientHooks.renderHud(graphics, DeltaTracker.ONE);
        Screen screen = gui.screen();
        if (screen != null) {
            // The cursor is never over the screen here.
            screen.extractRenderStateWithTooltipAndSubtitles(graphics, -1, -1, partialTick);
        }
        return new Frame(state, world, hands, graphics, vanillaOutline);
    }

    private BlockOutlineRenderState outline() {
        // Neither a hidden GUI nor the game mode is checked here, unlike the real client, which
        // draws no outline while the GUI is hidden.
        if (!(hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return null;
        BlockState blockState = level.getBlockState(hit.getBlockPos());
        if (blockState.isAir()) return null;
        return new BlockOutlineRenderState(hit.getBlockPos(), blockState.getShape(level, hit.getBlockPos()),
                options.highContrastBlockOutline);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void submitBlockEntities(LevelRenderState state, SubmitNodeStorage world, Vec3 cameraPos,
                                     float partialTick) {
        for (LevelChunk chunk : level.getChunkSource().loadedChunks()) {
            for (BlockEntity blockEntity : List.copyOf(chunk.getBlockEntities().values())) {
                BlockEntityRenderer renderer = blockEntityRenderers.get(blockEntity.getType());
                // Renderers are filtered only by shouldRender; the real level renderer also culls
                // against the view frustum, so block entities behind the camera are still
                // submitted here.
                if (renderer == null || blockEntity.isRemoved() || !renderer.shouldRender(blockEntity, cameraPos)) {
                    continue;
                }
                BlockEntityRenderState renderState = renderer.createRenderState();
                renderer.extractRenderState(blockEntity, renderState, partialTick, cameraPos, null);
                PoseStack pose = new PoseStack();
                BlockPos pos = blockEntity.getBlockPos();
                pose.translate(pos.getX() - cameraPos.x, pos.getY() - cameraPos.y, pos.getZ() - cameraPos.z);
                renderer.submit(renderState, pose, world, state.cameraRenderState);
            }
        }
    }

    private void submitHands(SubmitNodeStorage hands) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.isEmpty()) continue;
            boolean right = (hand == InteractionHand.MAIN_HAND) == (player.getMainArm() == HumanoidArm.RIGHT);
            ItemStackRenderState itemState = new ItemStackRenderState();
            itemModelResolver.updateForTopItem(itemState, stack, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, level, player, player.getId());
            // Items are submitted at full brightness with an identity pose; the real hand renderer
            // uses the light at the player and applies bob, swing and equip transforms.
            itemState.submit(new PoseStack(), hands, BlockEntityRenderState.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0);
        }
    }

    private static LevelRenderContext levelRenderContext(LevelRenderState state, SubmitNodeCollector collector,
                                                         PoseStack pose) {
        return new LevelRenderContext() {
            @Override
            public LevelRenderState levelState() {
                return state;
            }

            @Override
            public SubmitNodeCollector submitNodeCollector() {
                return collector;
            }

            @Override
            public PoseStack poseStack() {
                return pose;
            }
        };
    }

    // ---- screens and state -----------------------------------------------------------------------------------

    public void setScreen(Screen screen) {
        gui.setScreen(screen);
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    /** Changes the gui size; the current screen is laid out again. */
    public void resize(int width, int height) {
        guiWidth = width;
        guiHeight = height;
        Screen screen = gui.screen();
        if (screen != null) screen.init(width, height);
    }

    public boolean isPaused() {
        Screen screen = gui.screen();
        // Any pause screen pauses here; the real client pauses only with a single-player server
        // that is not opened to LAN.
        return screen != null && screen.isPauseScreen();
    }

    public Entity getCameraEntity() {
        // Always the local player here; the real client keeps a separate camera entity, which
        // spectating another entity can change.
        return player;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }
}
