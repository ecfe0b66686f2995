/*
 * Client-only preview for connecting a water pump's inlet or outlet socket to an endpoint block
 * with a hose. A server payload picks a pump and port, and receive stores it with an expiry. Every
 * fifth client tick, tick raycasts the player's aim and update rebuilds one immutable Display
 * snapshot holding outline segments and HUD text rows. The level-render callback draws that
 * snapshot's segments, and the HUD callback draws its rows in a panel. freshTap shares the use-key
 * latch with tick, so holding the use key counts as a single tap.
 */
package com.cynovio.powerworks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.water.WaterHoseItem;
import com.cynovio.powerworks.water.WaterHoseSelectionPayload;
import com.cynovio.powerworks.water.WaterHoses;
import com.cynovio.powerworks.water.WaterPumpBlockEntity;
import com.cynovio.powerworks.water.WaterTankBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side preview of water hose connections: socket outlines, the hose path and HUD hints.
 */
public final class WaterHoseSelectionRenderer {
    /**
     * The single instance that every callback registered in init points at, so they all share the
     * fields below.
     */
    private static final WaterHoseSelectionRenderer INSTANCE = new WaterHoseSelectionRenderer();
    /**
     * Prefix for every translation key; text appends the suffix.
     */
    private static final String KEY = "gui.powerworks.water_hose.";
    /**
     * These colours are plain 24-bit RGB values; argb adds the alpha byte when a line or stripe is
     * drawn.
     */
    private static final int INLET = 0x55C9F2;
    private static final int OUTLET = 0xF0BE68;
    private static final int GREEN = 0x61DEA2;
    private static final int RED = 0xF47B7B;
    /**
     * Half-thickness added to each curve segment's box when issue scans the blocks along the hose
     * path for obstructions.
     */
    private static final double RADIUS = 0.045;

    /**
     * The server-chosen pump and port; null means nothing is selected, and most of the other
     * selection fields are then reset too.
     */
    private WaterHoseSelectionPayload selection;
    private ClientLevel selectedLevel;
    private WaterPumpBlockEntity selectedPump;
    /**
     * Game time after which tick drops the selection.
     */
    private long selectedExpiry;
    /**
     * Counts tick callbacks and is used only to throttle resampling, not as game time.
     */
    private long clientTicks;
    /**
     * Long.MIN_VALUE is a sentinel that forces a resample on the next tick.
     */
    private long sampledTick = Long.MIN_VALUE;
    /**
     * True once a press of the use key has been consumed; it stays true until the key is released.
     */
    private boolean tapLatched;
    /**
     * The last snapshot read by submit and hud; it is replaced as a whole, never edited in place.
     */
    private Display display;

    private WaterHoseSelectionRenderer() {}

    /**
     * Run once during client setup. The payload handler queues receive on the client's executor,
     * so selection state is changed by the same work queue that runs the tick.
     */
    public static void init() {
        WaterHoseItem.setClientTapGate(INSTANCE::freshTap);
        ClientPlayNetworking.registerGlobalReceiver(WaterHoseSelectionPayload.TYPE,
                (payload, context) -> context.client().execute(() -> INSTANCE.receive(context.client(), payload)));
        ClientTickEvents.END_CLIENT_TICK.register(INSTANCE::tick);
        LevelRenderEvents.COLLECT_SUBMITS.register(INSTANCE::submit);
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR, Powerworks.id("water_hose_selection"),
                (graphics, delta) -> INSTANCE.hud(graphics));
    }

    /**
     * Drops the selection and the shown display and resets sampledTick so the next eligible tick
     * rebuilds the display at once.
     */
    private void clear() {
        selection = null;
        selectedLevel = null;
        selectedPump = null;
        selectedExpiry = 0L;
        display = null;
        sampledTick = Long.MIN_VALUE;
    }

    /**
     * Clears first, so an inactive payload, a missing level or player, or a payload for another
     * dimension all act as a deselect.
     */
    private void receive(Minecraft client, WaterHoseSelectionPayload payload) {
        clear();
        if (!payload.active() || client.level == null || client.player == null
                || !payload.dimension().equals(client.level.dimension().identifier().toString())) return;
        selection = payload;
        selectedLevel = client.level;
        // The expiry is capped at 1200 game ticks from now. For example, if the payload expires at
        // 50000 and the game time is 10000, the result is min(50000, 11200) = 11200.
        selectedExpiry = Math.min(payload.expires(), selectedLevel.getGameTime() + 1200L);
        // May be null if the pump's chunk is not loaded; tick adopts the pump later once it
        // appears.
        selectedPump = loadedPump(selectedLevel, payload.pump());
    }

    /**
     * Since && binds tighter than ||, an off-hand hose only counts when the main hand is empty.
     */
    private static boolean holdingHose(Minecraft client) {
        if (client.player == null) return false;
        ItemStack main = client.player.getMainHandItem();
        return main.getItem() == Powerworks.WATER_HOSE
                || main.isEmpty() && client.player.getOffhandItem().getItem() == Powerworks.WATER_HOSE;
    }

    /**
     * Lets a hose use go through only once per press. It returns false if that hand has no hose.
     * If the key is not down, the use came from elsewhere and is allowed. While the key is held,
     * only the first call returns true; tick clears the latch when the key is released.
     */
    private boolean freshTap(InteractionHand hand) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null
                || client.player.getItemInHand(hand).getItem() != Powerworks.WATER_HOSE) return false;
        if (!client.options.keyUse.isDown()) return true;
        if (tapLatched) return false;
        tapLatched = true;
        return true;
    }

    /**
     * Shifting by 4 turns block coordinates into chunk coordinates (x = -1 gives chunk -1).
     * Passing false asks only for a FULL chunk that is already present, and null comes back
     * instead of a load.
     */
    private static LevelChunk loadedChunk(ClientLevel level, BlockPos position) {
        return level.getChunkSource().getChunk(position.getX() >> 4, position.getZ() >> 4, ChunkStatus.FULL, false);
    }

    /**
     * CHECK returns only an existing block entity and never creates one; removed entities count as
     * absent.
     */
    private static WaterPumpBlockEntity loadedPump(ClientLevel level, BlockPos position) {
        LevelChunk chunk = loadedChunk(level, position);
        return chunk != null && chunk.getBlockEntity(position, LevelChunk.EntityCreationType.CHECK)
                instanceof WaterPumpBlockEntity pump && !pump.isRemoved() ? pump : null;
    }

    private static WaterTankBlockEntity loadedTank(ClientLevel level, BlockPos position) {
        LevelChunk chunk = loadedChunk(level, position);
        return chunk != null && chunk.getBlockEntity(position, LevelChunk.EntityCreationType.CHECK)
                instanceof WaterTankBlockEntity tank && !tank.isRemoved() ? tank : null;
    }

    /**
     * A loaded tank gives a TANK endpoint carrying its tank id; any other block uses the
     * two-argument End.
     */
    private static WaterHoses.End endpoint(ClientLevel level, BlockPos position) {
        WaterTankBlockEntity tank = loadedTank(level, position);
        return tank == null
                ? new WaterHoses.End(position, 0)
                : new WaterHoses.End(position, 0, WaterHoses.Kind.TANK, tank.tankId());
    }

    /**
     * Casts two rays out to reach, clamped to 0..32 blocks. The first ignores fluids, so a pump or
     * tank being aimed at wins directly. The second stops on source fluids, so a water surface can
     * be chosen as an endpoint.
     */
    private static Target target(Minecraft client) {
        LocalPlayer player = client.player;
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1).scale(Math.clamp(player.blockInteractionRange(), 0, 32)));
        LoadedRay solidRay = new LoadedRay(client.level);
        BlockHitResult solid = solidRay.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        // If the first ray touched an unloaded chunk, its hit is not trusted and the pump/tank
        // shortcut is skipped.
        if (!solidRay.cold && solid.getType() == HitResult.Type.BLOCK
                && (loadedPump(client.level, solid.getBlockPos()) != null
                || loadedTank(client.level, solid.getBlockPos()) != null)) {
            return new Target(solid, solid.getBlockPos().immutable(), null);
        }
        LoadedRay fluidRay = new LoadedRay(client.level);
        BlockHitResult hit = fluidRay.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.SOURCE_ONLY, player));
        // Unloaded chunks read as air during the cast, so a cold ray's hit may be wrong and is
        // reported as unloaded.
        if (fluidRay.cold) return new Target(null, null, "unloaded");
        if (hit.getType() != HitResult.Type.BLOCK) return new Target(null, null, "no_target");
        LevelChunk chunk = loadedChunk(client.level, hit.getBlockPos());
        if (chunk == null) return new Target(hit, null, "unloaded");
        // A tank or water block is the endpoint itself; otherwise the block next to the hit face
        // is used. For example, aiming at the top of stone at (0,64,0) gives (0,65,0).
        BlockPos position = loadedTank(client.level, hit.getBlockPos()) != null
                || chunk.getBlockState(hit.getBlockPos()).is(Blocks.WATER)
                ? hit.getBlockPos()
                : hit.getBlockPos().relative(hit.getDirection());
        return new Target(hit, position.immutable(), null);
    }

    /**
     * The order of steps matters. The latch is released whenever the key is up. With no world, the
     * latch copies the key state, so a key held through joining does not count as a tap. Then an
     * expired or stale selection is cleared before anything is shown.
     */
    private void tick(Minecraft client) {
        long tick = ++clientTicks;
        boolean useDown = client.options.keyUse.isDown();
        if (!useDown) tapLatched = false;
        if (client.level == null || client.player == null) {
            tapLatched = useDown;
            clear();
            return;
        }
        if (selection != null && (selectedLevel != client.level
                || !selection.dimension().equals(client.level.dimension().identifier().toString())
                || client.level.getGameTime() > selectedExpiry)) {
            clear();
        }
        // While the hose is not held, in spectator mode, or when a screen has the mouse, the
        // display is hidden. A press made then is latched so it cannot fire later.
        if (!holdingHose(client) || client.player.isSpectator() || !client.mouseHandler.isMouseGrabbed()) {
            if (useDown) tapLatched = true;
            display = null;
            sampledTick = Long.MIN_VALUE;
            return;
        }
        if (selection != null) {
            WaterPumpBlockEntity pump = loadedPump(client.level, selection.pump());
            // A null selectedPump is adopted. A different instance at the same spot, or a pump
            // that is gone, ends the selection.
            if (pump == null || selectedPump != null && selectedPump != pump) clear();
            else selectedPump = pump;
        }
        // Resamples every fifth tick (for example, sampled at 100, next at 105), at once after a
        // reset, or if the counter ever went backwards.
        if (sampledTick == Long.MIN_VALUE || tick < sampledTick || tick - sampledTick >= 5) {
            sampledTick = tick;
            update(client, target(client));
        }
    }

    /**
     * Has three cases. Aiming at a pump shows that pump's sockets and hints. No usable selection
     * shows only the select hint. Otherwise it draws the selected socket, and where the length is
     * valid a green or red curve to the endpoint, plus hint rows.
     */
    private void update(Minecraft client, Target target) {
        WaterPumpBlockEntity pump = target.hit == null ? null : loadedPump(client.level, target.hit.getBlockPos());
        WaterHoses.Port aimedPort = pump == null ? null
                : WaterHoses.portAt(pump.getBlockPos(), pump.facing(), target.hit.getLocation());
        if (pump != null) {
            List<Component> rows = new ArrayList<>();
            rows.add(text("select_socket"));
            if (aimedPort != null) {
                boolean connected = pump.hose(aimedPort) != null;
                rows.add(text("socket", portName(aimedPort), text("state." + (connected ? "connected" : "free"))));
                if (connected) rows.add(text("disconnect"));
            }
            if (selection != null) rows.add(instruction(selection.port()));
            // Segments are stored relative to the pump's lower corner, so their coordinates stay
            // small as floats; submit adds the origin back.
            Vec3 origin = Vec3.atLowerCornerOf(pump.getBlockPos());
            List<Segment> lines = new ArrayList<>();
            sockets(lines, origin, pump, aimedPort);
            // The other pump's sockets are added only within 64 blocks, which is a squared
            // distance of 4096.
            if (selectedPump != null && selectedPump != pump
                    && selectedPump.getBlockPos().distSqr(pump.getBlockPos()) <= 64.0 * 64.0) {
                sockets(lines, origin, selectedPump, selection.port());
            }
            display = new Display(client.level, new Geometry(origin, lines), rows,
                    aimedPort == null ? INLET : portColor(aimedPort));
            return;
        }
        if (selection == null || selectedPump == null) {
            display = new Display(client.level, null, List.of(text("select_socket")), INLET);
            return;
        }
        Vec3 origin = Vec3.atLowerCornerOf(selectedPump.getBlockPos());
        List<Segment> lines = new ArrayList<>();
        sockets(lines, origin, selectedPump, selection.port());
        List<Component> rows = new ArrayList<>();
        rows.add(instruction(selection.port()));
        // Without an endpoint, the row shows the ray's issue, or no_target.
        if (target.end == null) {
            rows.add(text(target.issue == null ? "no_target" : target.issue));
            display = new Display(client.level, new Geometry(origin, lines), rows, INLET);
            return;
        }
        String issue = issue(client, selectedPump, selection, target.end);
        int color = issue == null ? GREEN : RED;
        // A too-long hose is reported only as text; it gets no curve or box.
        if (WaterHoses.validLength(selectedPump.getBlockPos(), target.end)) {
            Vec3[] curve = WaterHoses.curve(selectedPump.getBlockPos(), selectedPump.facing(), selection.port(),
                    endpoint(client.level, target.end));
            for (int i = 0; i < curve.length - 1; i += 1) {
                lines.add(new Segment(curve[i].subtract(origin), curve[i + 1].subtract(origin),
                        argb(color, 235), 3));
            }
            box(lines, new AABB(target.end).inflate(0.006), origin, argb(color, 205), 1.5F);
        }
        rows.add(issue == null ? text("preview")
                : issue.equals("too_far") ? text(issue, 16) : text(issue));
        rows.add(text("endpoint", target.end.getX(), target.end.getY(), target.end.getZ(), 16));
        if (loadedTank(client.level, target.end) != null) rows.add(text("endpoint_tank"));
        display = new Display(client.level, new Geometry(origin, lines), rows, color);
    }

    /**
     * Runs the checks in order and returns the first failing hint key, or null if the hose could
     * be placed. The order is permission, outlet inside area, world limits, length, loaded chunk,
     * tank rules, block type, shared endpoint, used port, then path blocks.
     */
    private static String issue(Minecraft client, WaterPumpBlockEntity pump,
            WaterHoseSelectionPayload selected, BlockPos end) {
        WaterHoses.Port port = selected.port();
        if (!client.player.mayBuild()) return "denied";
        // The area test is inclusive on both bounds for every axis.
        if (port == WaterHoses.Port.OUTLET && selected.areaMin() != null && selected.areaMax() != null
                && end.getX() >= selected.areaMin().getX() && end.getX() <= selected.areaMax().getX()
                && end.getY() >= selected.areaMin().getY() && end.getY() <= selected.areaMax().getY()
                && end.getZ() >= selected.areaMin().getZ() && end.getZ() <= selected.areaMax().getZ()) {
            return "area_outlet_inside";
        }
        if (end.getY() < client.level.getMinY() || end.getY() > client.level.getMaxY()
                || !client.level.getWorldBorder().isWithinBounds(end)) return "outside_world";
        if (!WaterHoses.validLength(pump.getBlockPos(), end)) return "too_far";
        LevelChunk chunk = loadedChunk(client.level, end);
        if (chunk == null) return "unloaded";
        BlockState state = chunk.getBlockState(end);
        WaterTankBlockEntity tank = loadedTank(client.level, end);
        if (tank != null && port == WaterHoses.Port.INLET && selected.areaMin() != null) return "tank_area_inlet";
        // An inlet needs a water source block and an outlet needs air, unless the endpoint is a
        // loaded tank.
        if (tank == null
                && (port == WaterHoses.Port.INLET
                ? !state.is(Blocks.WATER) || !state.getFluidState().isSource()
                : !state.isAir())) {
            return port == WaterHoses.Port.INLET ? "need_source_or_tank" : "need_air_or_tank";
        }
        // The opposite port's current endpoint, so both ports of a pump cannot use the same block.
        BlockPos otherEnd = port == WaterHoses.Port.OUTLET ? pump.intakePos() : pump.outletPos();
        if (end.equals(otherEnd)) return "same_endpoint";
        if (pump.hose(port) != null) return "already_connected";
        // Builds the same curve that update draws. Each segment's box is widened by RADIUS, and
        // every block in it must be loaded and be air or water. The endpoint is skipped, and the
        // pump's own block is skipped only for the first segment, where the hose leaves its
        // socket.
        Vec3[] curve = WaterHoses.curve(pump.getBlockPos(), pump.facing(), port, endpoint(client.level, end));
        for (int i = 0; i < curve.length - 1; i += 1) {
            AABB sweep = new AABB(curve[i], curve[i + 1]).inflate(RADIUS);
            for (BlockPos position : BlockPos.betweenClosed(
                    BlockPos.containing(sweep.minX, sweep.minY, sweep.minZ),
                    BlockPos.containing(sweep.maxX, sweep.maxY, sweep.maxZ))) {
                LevelChunk pathChunk = loadedChunk(client.level, position);
                if (pathChunk == null) return "unloaded";
                if (position.equals(end) || i == 0 && position.equals(pump.getBlockPos())) continue;
                BlockState pathState = pathChunk.getBlockState(position);
                if (!pathState.isAir() && !pathState.is(Blocks.WATER)) return "obstructed";
            }
        }
        return null;
    }

    /**
     * The extra values become the translation's format arguments.
     */
    private static Component text(String key, Object... values) {
        return Component.translatable(KEY + key, values);
    }

    private static Component portName(WaterHoses.Port port) {
        return text("port." + (port == WaterHoses.Port.INLET ? "inlet" : "outlet"));
    }

    private static Component instruction(WaterHoses.Port port) {
        return text(port == WaterHoses.Port.INLET ? "select_inlet" : "select_outlet");
    }

    private static int portColor(WaterHoses.Port port) {
        return port == WaterHoses.Port.INLET ? INLET : OUTLET;
    }

    /**
     * Puts alpha in the top byte, so argb(0x61DEA2, 235) gives 0xEB61DEA2; rgb must fit in 24
     * bits.
     */
    private static int argb(int rgb, int alpha) {
        return alpha << 24 | rgb;
    }

    /**
     * The aimed port is pale with width 3, a connected port is grey, and a free port uses its port
     * colour.
     */
    private static void sockets(List<Segment> lines, Vec3 origin, WaterPumpBlockEntity pump, WaterHoses.Port aimed) {
        for (WaterHoses.Port port : WaterHoses.Port.values()) {
            int color = aimed == port ? 0xE4F8FF : pump.hose(port) == null ? portColor(port) : 0x81959E;
            box(lines, WaterHoses.socketBox(pump.getBlockPos(), pump.facing(), port), origin,
                    argb(color, 240), aimed == port ? 3 : 1.5F);
        }
    }

    /**
     * Emits all 12 edges of the box: four along z, four along y, then four along x.
     */
    private static void box(List<Segment> lines, AABB box, Vec3 origin, int color, float width) {
        double[] xs = {box.minX, box.maxX};
        double[] ys = {box.minY, box.maxY};
        double[] zs = {box.minZ, box.maxZ};
        for (int x = 0; x < 2; x += 1) for (int y = 0; y < 2; y += 1) {
            line(lines, origin, new Vec3(xs[x], ys[y], zs[0]), new Vec3(xs[x], ys[y], zs[1]), color, width);
        }
        for (int x = 0; x < 2; x += 1) for (int z = 0; z < 2; z += 1) {
            line(lines, origin, new Vec3(xs[x], ys[0], zs[z]), new Vec3(xs[x], ys[1], zs[z]), color, width);
        }
        for (int y = 0; y < 2; y += 1) for (int z = 0; z < 2; z += 1) {
            line(lines, origin, new Vec3(xs[0], ys[y], zs[z]), new Vec3(xs[1], ys[y], zs[z]), color, width);
        }
    }

    /**
     * Stores both ends relative to origin, matching what submit expects.
     */
    private static void line(List<Segment> lines, Vec3 origin, Vec3 start, Vec3 end, int color, float width) {
        lines.add(new Segment(start.subtract(origin), end.subtract(origin), color, width));
    }

    /**
     * Reads display once, so every check and the drawing use the same snapshot. It draws nothing
     * without geometry, in another level, without a held hose, or when the camera is more than 64
     * blocks from the origin.
     */
    private void submit(LevelRenderContext context) {
        Minecraft client = Minecraft.getInstance();
        Display snapshot = display;
        if (snapshot == null || snapshot.geometry == null || snapshot.level != client.level
                || !holdingHose(client)) return;
        Geometry geometry = snapshot.geometry;
        Vec3 camera = context.levelState().cameraRenderState.pos;
        if (geometry.origin.distanceToSqr(camera) > 64 * 64) return;
        PoseStack pose = context.poseStack();
        pose.pushPose();
        // Segments are relative to the origin, so the pose is moved from the camera to the origin
        // before they are drawn.
        pose.translate(geometry.origin.x - camera.x, geometry.origin.y - camera.y, geometry.origin.z - camera.z);
        context.submitNodeCollector().submitCustomGeometry(pose, RenderTypes.linesTranslucent(), (matrix, vertices) -> {
            for (Segment line : geometry.segments) {
                // The line's direction is passed as its normal to the lines render type.
                Vec3 normal = line.end.subtract(line.start).normalize();
                vertex(matrix, vertices, line.start, normal, line.color, line.width);
                vertex(matrix, vertices, line.end, normal, line.color, line.width);
            }
        });
        pose.popPose();
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, Vec3 position,
            Vec3 normal, int color, float width) {
        consumer.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
                .setColor(color)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z)
                .setLineWidth(width);
    }

    /**
     * The panel is at most 380 px wide, keeps a 10 px margin on each side, and is hidden below 80
     * px. Rows wrap to width - 18, and each line takes 10 px plus 14 px of padding, so three lines
     * give 44 px. It sits 78 px above the bottom but never above y = 8, with a 3 px stripe in the
     * snapshot colour.
     */
    private void hud(GuiGraphicsExtractor graphics) {
        Minecraft client = Minecraft.getInstance();
        Display snapshot = display;
        if (snapshot == null || snapshot.level != client.level || client.player == null
                || !holdingHose(client)) return;
        int width = Math.min(380, graphics.guiWidth() - 20);
        if (width < 80) return;
        List<FormattedCharSequence> rows = new ArrayList<>();
        for (Component component : snapshot.rows) rows.addAll(client.font.split(component, width - 18));
        int height = rows.size() * 10 + 14;
        int x = (graphics.guiWidth() - width) / 2;
        int y = Math.max(8, graphics.guiHeight() - 78 - height);
        graphics.fill(x, y, x + width, y + height, 0xC51A252B);
        graphics.fill(x, y, x + 3, y + height, argb(snapshot.color, 230));
        int rowY = y + 7;
        for (FormattedCharSequence row : rows) {
            graphics.text(client.font, row, x + 10, rowY, 0xFFDEECEF, false);
            rowY += 10;
        }
    }

    /**
     * hit can be present with a null end when the endpoint chunk is not loaded; issue is null
     * whenever end is set.
     */
    private record Target(BlockHitResult hit, BlockPos end, String issue) {
    }

    private record Segment(Vec3 start, Vec3 end, int color, float width) {
    }

    /**
     * The copy keeps later additions to the builder list out of a snapshot that may already be
     * drawn.
     */
    private record Geometry(Vec3 origin, List<Segment> segments) {
        Geometry {
            segments = List.copyOf(segments);
        }
    }

    /**
     * level is recorded so submit and hud can drop a snapshot left over from another level.
     */
    private record Display(ClientLevel level, Geometry geometry, List<Component> rows, int color) {
        Display {
            rows = List.copyOf(rows);
        }
    }

    /** Client-local raycast block view that never synchronously reads unloaded chunks. */
    private static final class LoadedRay implements BlockGetter {
        private final ClientLevel level;
        /**
         * Set when any lookup lands in an unloaded chunk and never reset, so each raycast gets a
         * fresh instance.
         */
        private boolean cold;

        LoadedRay(ClientLevel level) {
            this.level = level;
        }

        /**
         * Positions outside the height range read as empty without marking the ray cold.
         */
        private LevelChunk chunk(BlockPos position) {
            if (position.getY() < level.getMinY() || position.getY() > level.getMaxY()) return null;
            LevelChunk chunk = WaterHoseSelectionRenderer.loadedChunk(level, position);
            if (chunk == null) cold = true;
            return chunk;
        }

        @Override
        public BlockState getBlockState(BlockPos position) {
            LevelChunk chunk = chunk(position);
            // Unloaded blocks read as air so the ray passes through them; the caller checks cold
            // instead.
            return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(position);
        }

        @Override
        public FluidState getFluidState(BlockPos position) {
            LevelChunk chunk = chunk(position);
            return chunk == null ? Fluids.EMPTY.defaultFluidState() : chunk.getFluidState(position);
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos position) {
            LevelChunk chunk = chunk(position);
            return chunk == null ? null
                    : chunk.getBlockEntity(position, LevelChunk.EntityCreationType.CHECK);
        }

        /**
         * The height limits are delegated to the level so the raycast uses the same range.
         */
        @Override
        public int getHeight() {
            return level.getHeight();
        }

        @Override
        public int getMinY() {
            return level.getMinY();
        }
    }
}
