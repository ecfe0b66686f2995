/*
 * Client-side guide for the drainage planner. Server payloads set the current selection, and each
 * client tick checks that selection, casts a ray to the block the player is looking at, and
 * classifies nearby blocks into drainage cells from already-loaded chunks. From those cells it
 * builds a Display with text and optional world geometry. The level render hook draws that
 * geometry relative to the camera, and the HUD hook draws a panel of its text lines. One shared
 * instance holds all state; network receipt is moved onto the client thread so that state is
 * touched from the same thread as tick and render.
 */
package com.cynovio.powerworks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.water.BoundedDrainageJob;
import com.cynovio.powerworks.water.DrainagePlannerItem;
import com.cynovio.powerworks.water.DrainageSelectionPayload;
import com.cynovio.powerworks.water.DrainageSurfaceSelection;
import com.cynovio.powerworks.water.WaterHoses;
import com.cynovio.powerworks.water.WaterPumpBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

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
import net.minecraft.tags.FluidTags;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public final class DrainageSelectionRenderer {
	/**
	 * Single instance whose methods are registered as callbacks in init, so every hook reads and
	 * writes the same fields.
	 */
	private static final DrainageSelectionRenderer INSTANCE = new DrainageSelectionRenderer();
	/**
	 * Prefix for translation keys; text() appends the suffix such as "ready" or "status.denied".
	 */
	private static final String KEY = "gui.powerworks.drainage_selection.";
	private static final int BLUE = 0x55c9f2, GREEN = 0x61dea2, RED = 0xf47b7b;
	/**
	 * Largest footprint side, in blocks, that gets world geometry; larger selections show only HUD
	 * text.
	 */
	private static final int MAX_DISPLAY_SIDE = 64;

	private DrainageSelectionPayload selection;
	private ClientLevel selectedLevel;
	private WaterPumpBlockEntity selectedPump;
	/**
	 * Snapshot read by render and HUD; it is replaced as a whole, never mutated.
	 */
	private Display display;
	private BlockPos lastTarget;
	/**
	 * sampledTick and lastTarget throttle preview updates; selectedExpiry is game time after which
	 * the selection is dropped; clientTicks counts client ticks independently of the level.
	 */
	private long sampledTick = Long.MIN_VALUE, selectedExpiry, clientTicks;
	/**
	 * Set once a held use key has produced a tap, and cleared only when the key is released.
	 */
	private boolean tapLatched;

	public static void init() {
		// The planner item consults freshTap through this gate.
		DrainagePlannerItem.setClientTapGate(INSTANCE::freshTap);
		ClientPlayNetworking.registerGlobalReceiver(DrainageSelectionPayload.TYPE,
				(payload, context) -> context.client().execute(() -> INSTANCE.receive(context.client(), payload)));
		ClientTickEvents.END_CLIENT_TICK.register(INSTANCE::tick);
		LevelRenderEvents.COLLECT_SUBMITS.register(INSTANCE::submit);
		HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR, Powerworks.id("drainage_selection"),
				(graphics, delta) -> INSTANCE.hud(graphics));
	}

	/**
	 * Resets selection and preview state but keeps tapLatched and clientTicks, so a held key stays
	 * latched across a reset.
	 */
	private void clear() {
		selection = null;
		selectedLevel = null;
		selectedPump = null;
		display = null;
		lastTarget = null;
		sampledTick = Long.MIN_VALUE;
		selectedExpiry = 0L;
	}

	/**
	 * Clearing first means an inactive payload, a missing level or a different dimension leaves no
	 * selection. Expiry is capped at 100 ticks if confirmed, else 1200; e.g. game time 5000,
	 * payload expiry 7000, unconfirmed gives min(7000, 6200) = 6200.
	 */
	private void receive(Minecraft client, DrainageSelectionPayload payload) {
		clear();
		if ((payload.active() || payload.confirmed()) && client.level != null && client.player != null
				&& payload.dimension().equals(client.level.dimension().identifier().toString())) {
			selection = payload;
			selectedLevel = client.level;
			selectedExpiry = Math.min(payload.expires(), selectedLevel.getGameTime()
					+ (payload.confirmed() ? 100 : 1200));
			selectedPump = loadedPump(selectedLevel, payload.pump());
		}
	}

	// Returns the chunk only if it is already fully loaded on the client; never loads it.
	private static @Nullable LevelChunk loadedChunk(ClientLevel level, BlockPos position) {
		// Shifting by 4 gives chunk coordinates and floors negatives, e.g. x = -1 maps to chunk
		// -1.
		return level.getChunkSource().getChunk(position.getX() >> 4, position.getZ() >> 4, ChunkStatus.FULL, false);
	}

	/**
	 * Null when the chunk is not loaded, the block entity is not a pump, or the pump is removed.
	 */
	private static @Nullable WaterPumpBlockEntity loadedPump(ClientLevel level, BlockPos position) {
		LevelChunk chunk = loadedChunk(level, position);
		return chunk != null && chunk.getBlockEntity(position, LevelChunk.EntityCreationType.CHECK)
				instanceof WaterPumpBlockEntity pump && !pump.isRemoved() ? pump : null;
	}

	private static BoundedDrainageJob.Point point(BlockPos position) {
		return new BoundedDrainageJob.Point(position.getX(), position.getY(), position.getZ());
	}

	/**
	 * Maps a position to a drainage cell without loading chunks. Anything outside the build height
	 * or world border counts as SOLID, and an unloaded chunk gives UNLOADED.
	 */
	private static BoundedDrainageJob.Cell cell(ClientLevel level, BoundedDrainageJob.Point point) {
		BlockPos position = new BlockPos(point.x(), point.y(), point.z());
		if (point.y() < level.getMinY() || point.y() > level.getMaxY()
				|| !level.getWorldBorder().isWithinBounds(position)) {
			return BoundedDrainageJob.Cell.SOLID;
		}
		LevelChunk chunk = loadedChunk(level, position);
		if (chunk == null) return BoundedDrainageJob.Cell.UNLOADED;
		BlockState state = chunk.getBlockState(position);
		// Plain water blocks are tested before the fluid tag; otherwise they would be classed as
		// WATERLOGGED.
		if (state.is(Blocks.WATER))
			return state.getFluidState().isSource() ? BoundedDrainageJob.Cell.SOURCE : BoundedDrainageJob.Cell.FLOWING;
		if (state.getFluidState().is(FluidTags.WATER)) return BoundedDrainageJob.Cell.WATERLOGGED;
		return state.isAir() ? BoundedDrainageJob.Cell.AIR : BoundedDrainageJob.Cell.SOLID;
	}

	/**
	 * The offhand planner counts only when the main hand is empty.
	 */
	private static boolean holdingPlanner(Minecraft client) {
		if (client.player == null) return false;
		ItemStack main = client.player.getMainHandItem();
		return main.getItem() == Powerworks.DRAINAGE_PLANNER
				|| main.isEmpty() && client.player.getOffhandItem().getItem() == Powerworks.DRAINAGE_PLANNER;
	}

	/**
	 * If the use key is not held, every call counts as a tap. While it is held, only the first
	 * call succeeds until tick sees the key released.
	 */
	private boolean freshTap(InteractionHand hand) {
		Minecraft client = Minecraft.getInstance();
		if (client.level == null || client.player == null
				|| client.player.getItemInHand(hand).getItem() != Powerworks.DRAINAGE_PLANNER) return false;
		if (!client.options.keyUse.isDown()) return true;
		if (tapLatched) return false;
		tapLatched = true;
		return true;
	}

	/**
	 * Rays from the eye out to the block interaction range. It stops on block outlines and water
	 * sources only, so flowing water is passed through. Null on a miss. It expects a player and
	 * level, which tick checks before calling it.
	 */
	private static @Nullable BlockPos target(Minecraft client) {
		LocalPlayer player = client.player;
		Vec3 eye = player.getEyePosition();
		Vec3 end = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
		BlockHitResult hit = client.level.clip(new ClipContext(
				eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));
		return hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos().immutable() : null;
	}

	private void tick(Minecraft client) {
		long tick = ++clientTicks;
		boolean useDown = client.options.keyUse.isDown();
		if (!useDown) tapLatched = false;
		if (client.level == null || client.player == null) {
			// With no world, the latch copies the key state, so a key held while joining does not
			// count as a fresh tap.
			tapLatched = useDown;
			clear();
			return;
		}
		// Drops the selection if the level object changed, the dimension no longer matches, or
		// game time passed the expiry.
		if (selection != null && (selectedLevel != client.level
				|| !selection.dimension().equals(client.level.dimension().identifier().toString())
				|| client.level.getGameTime() > selectedExpiry)) clear();
		// Without the planner, or as a spectator, the selection is kept but the preview is hidden
		// and sampling restarts.
		if (!holdingPlanner(client) || client.player.isSpectator()) {
			// Keep the tap latched until the use key is released.
			if (useDown) tapLatched = true;
			display = null;
			sampledTick = Long.MIN_VALUE;
			return;
		}
		if (selection == null) {
			display = new Display(null, text("select_pump"), null, null, null, BLUE);
			return;
		}
		WaterPumpBlockEntity pump = loadedPump(client.level, selection.pump());
		// An unloaded pump, or a different block entity instance than the one first seen, voids
		// the selection and prompts again.
		if (pump == null || selectedPump != null && selectedPump != pump) {
			clear();
			display = new Display(null, text("select_pump"), null, null, null, BLUE);
			return;
		}
		selectedPump = pump;
		// A confirmed selection shows only the ready line, with no preview geometry.
		if (selection.confirmed()) {
			display = new Display(null, text("ready"), null, null, null, GREEN);
			return;
		}
		BlockPos target = target(client);
		// Resamples when there is no display or the target changed, else every 5 ticks; e.g.
		// sampled at tick 100 with the same target, the next sample is at 105.
		if (display == null || !Objects.equals(target, lastTarget) || tick < sampledTick || tick - sampledTick >= 5L) {
			sampledTick = tick;
			lastTarget = target;
			update(client, target);
		}
	}

	/**
	 * Builds the preview text and geometry. While picking the first corner, the anchor is the
	 * target itself, so the preview covers one column.
	 */
	private void update(Minecraft client, @Nullable BlockPos target) {
		BlockPos first = selection.first();
		boolean selectingFirst = first == null;
		Component instruction = text(selectingFirst ? "select_first" : "select_end");
		if (target == null) {
			display = new Display(null, instruction, text("status.endpoint_not_water"), null, null, BLUE);
			return;
		}
		BlockPos anchor = selectingFirst ? target : first;
		DrainageSurfaceSelection.Preview preview = DrainageSurfaceSelection.inspect(
				point(anchor), point(target), point(selection.intake()),
				point -> cell(client.level, point));
		boolean valid = preview.valid();
		String status = preview.status().name().toLowerCase(Locale.ROOT);
		// While picking the first corner, an intake outside the area is accepted within 16 blocks
		// (distSqr 256 = 16 squared), since the far corner can still enclose it.
		if (selectingFirst && preview.status() == DrainageSurfaceSelection.Status.INTAKE_OUTSIDE
				&& target.distSqr(selection.intake()) <= 256.0D) {
			valid = true;
			status = "valid";
		}
		// Later checks overwrite earlier ones, so outside_world wins over outlet_inside, which
		// wins over denied.
		if (!client.player.mayBuild()) {
			valid = false;
			status = "denied";
		}
		BoundedDrainageJob.Bounds bounds = preview.bounds();
		if (bounds != null && selection.outlet() != null && bounds.contains(point(selection.outlet()))) {
			valid = false;
			status = "outlet_inside";
		}
		if (bounds != null && (!client.level.getWorldBorder().isWithinBounds(block(bounds.min()))
				|| !client.level.getWorldBorder().isWithinBounds(block(bounds.max())))) {
			valid = false;
			status = "outside_world";
		}
		// Blue means a valid first corner, green a valid end, red anything invalid.
		int color = valid ? selectingFirst ? BLUE : GREEN : RED;
		Component dimension = bounds == null
				? null : text("size", bounds.width(), bounds.depth(), bounds.height(), preview.waterCells());
		Component message = valid ? text("server_confirm") : text("status." + status);
		// An intake outside the area replaces the status line with the intake coordinates plus a
		// hint line.
		if (!valid && status.equals("intake_outside")) {
			BlockPos intake = selection.intake();
			String hint = intakeHint(bounds, intake,
					selectingFirst && target.distSqr(intake) > 256.0D);
			message = text("intake", intake.getX(), intake.getY(), intake.getZ()).copy()
					.append("\n").append(text(hint));
		}
		Component protection = preview.protectedCells() == 0 ? null
				: text("protected", preview.protectedCells());
		display = new Display(geometry(client.level, anchor, target, preview, color), instruction, message,
				dimension, protection, color);
	}

	/**
	 * Returns "intake_reach" when the first corner is too far away, there are no bounds, or the
	 * bounds already hold the intake. Otherwise it adds "direct_" when no pump or inlet hose is
	 * known, then compares heights; e.g. intake y 70 against bounds max y 64 with no hose gives
	 * "intake_direct_above".
	 */
	private String intakeHint(BoundedDrainageJob.@Nullable Bounds bounds, BlockPos intake, boolean firstTooFar) {
		if (firstTooFar || bounds == null || bounds.contains(point(intake))) return "intake_reach";
		boolean direct = selectedPump == null || selectedPump.hose(WaterHoses.Port.INLET) == null;
		String relation = intake.getY() > bounds.max().y()
				? "above" : intake.getY() < bounds.min().y() ? "below" : "beside";
		return "intake_" + (direct ? "direct_" : "") + relation;
	}

	private static Component text(String key, Object... parameters) {
		return Component.translatable(KEY + key, parameters);
	}

	private static BlockPos block(BoundedDrainageJob.Point point) {
		return new BlockPos(point.x(), point.y(), point.z());
	}

	/**
	 * Height at which to draw over a block: the fluid height for water, 0.89 for dry blocks, or
	 * 0.91 if the chunk is unloaded, plus a 0.018 lift.
	 */
	private static double surface(ClientLevel level, BlockPos position) {
		LevelChunk chunk = loadedChunk(level, position);
		if (chunk == null) return position.getY() + 0.91D;
		FluidState fluid = chunk.getFluidState(position);
		return position.getY() + (fluid.isEmpty() ? 0.89D
				: fluid.getHeight(level, position)) + 0.018D;
	}

	/**
	 * Every coordinate is relative to the origin at the minimum x/z corner, which sits height
	 * below the higher endpoint surface. Height is clamped to 0.05 to 16.05; e.g. top 64.9 and
	 * bottom 60 give height 4.9 and origin y 60.0.
	 */
	private Geometry geometry(ClientLevel level, BlockPos first, BlockPos end,
			DrainageSurfaceSelection.Preview preview, int color) {
		// Long arithmetic keeps the span from overflowing for far-apart coordinates.
		long width = Math.abs((long) first.getX() - end.getX()) + 1L;
		long depth = Math.abs((long) first.getZ() - end.getZ()) + 1L;
		if (width > MAX_DISPLAY_SIDE || depth > MAX_DISPLAY_SIDE) return null;
		int minX = Math.min(first.getX(), end.getX()), minZ = Math.min(first.getZ(), end.getZ());
		BoundedDrainageJob.Bounds bounds = preview.bounds();
		int bottom = bounds == null ? Math.min(first.getY(), end.getY()) : bounds.min().y();
		double top = Math.max(surface(level, first), surface(level, end));
		double height = Math.min(16.05D, Math.max(0.05D, top - bottom));
		Vec3 origin = new Vec3(minX, top - height, minZ);
		ArrayList<Quad> quads = new ArrayList<>();
		ArrayList<Segment> lines = new ArrayList<>();
		// Each wet column gets a faint quad at its own surface. Waterlogged columns are tinted tan
		// and get an X on the top plane.
		for (DrainageSurfaceSelection.Column column : preview.columns()) {
			if (!column.wet()) continue;
			double y = surface(level, new BlockPos(column.x(), column.surfaceY(), column.z())) - origin.y;
			double x = column.x() - minX, z = column.z() - minZ;
			quads.add(new Quad(x, y, z, 1.0D, 1.0D,
					argb(column.waterlogged() ? 0xd4a66c : color, 28)));
			if (column.waterlogged()) {
				line(lines, x + .2D, height + .008D, z + .2D, x + .8D, height + .008D, z + .8D, argb(0xe9b777, 210), 1.5F);
				line(lines, x + .2D, height + .008D, z + .8D, x + .8D, height + .008D, z + .2D, argb(0xe9b777, 210), 1.5F);
			}
		}
		// Without columns, a faint fill covers the whole footprint instead.
		if (preview.columns().isEmpty()) {
			quads.add(new Quad(0.0D, height, 0.0D, width, depth, argb(color, 18)));
		}
		int grid = argb(color, 145), border = argb(color, 225);
		// Grid lines mark the interior block boundaries on the top plane.
		for (int x = 1; x < width; ++x) line(lines, x, height, 0.0D, x, height, depth, grid, 1.0F);
		for (int z = 1; z < depth; ++z) line(lines, 0.0D, height, z, width, height, z, grid, 1.0F);
		rectangle(lines, 0.0D, height, 0.0D, width, depth, border, 2.0F);
		// With bounds, a bottom outline and four vertical edges show the depth.
		if (bounds != null) {
			rectangle(lines, 0.0D, 0.0D, 0.0D, width, depth, argb(color, 120), 1.5F);
			for (int x : new int[]{0, (int) width}) for (int z : new int[]{0, (int) depth})
				line(lines, x, 0.0D, z, x, height, z, argb(color, 160), 1.5F);
		}
		// Slightly different y offsets draw the end marker above the first marker where they
		// overlap.
		corner(lines, first.getX() - minX, height + .009D, first.getZ() - minZ, argb(0xd7f5ff, 255));
		corner(lines, end.getX() - minX, height + .01D, end.getZ() - minZ, argb(color, 255));
		// While picking the end, an outside intake within 32 blocks (distSqr 1024) of the first
		// corner is outlined as a one-block box.
		if (selection.first() != null && preview.status() == DrainageSurfaceSelection.Status.INTAKE_OUTSIDE
				&& selection.intake().distSqr(first) <= 1024.0D) {
			Vec3 intake = Vec3.atLowerCornerOf(selection.intake()).subtract(origin);
			int marker = argb(0xf47b7b, 235);
			rectangle(lines, intake.x, intake.y, intake.z, 1.0D, 1.0D, marker, 2.0F);
			rectangle(lines, intake.x, intake.y + 1.0D, intake.z, 1.0D, 1.0D, marker, 2.0F);
			for (int dx = 0; dx < 2; ++dx) for (int dz = 0; dz < 2; ++dz)
				line(lines, intake.x + dx, intake.y, intake.z + dz,
						intake.x + dx, intake.y + 1.0D, intake.z + dz, marker, 2.0F);
		}
		return new Geometry(origin, quads, lines);
	}

	/**
	 * Puts alpha in the top byte; rgb must fit in 24 bits.
	 */
	private static int argb(int rgb, int alpha) {
		return alpha << 24 | rgb;
	}

	/**
	 * Four segments around a flat rectangle at height y.
	 */
	private static void rectangle(
			List<Segment> lines, double x, double y, double z, double width, double depth,
			int color, float widthPixels) {
		line(lines, x, y, z, x + width, y, z, color, widthPixels);
		line(lines, x + width, y, z, x + width, y, z + depth, color, widthPixels);
		line(lines, x + width, y, z + depth, x, y, z + depth, color, widthPixels);
		line(lines, x, y, z + depth, x, y, z, color, widthPixels);
	}

	/**
	 * Draws L-shaped brackets 0.28 long at each corner of a one-block square, pointing inward.
	 */
	private static void corner(List<Segment> lines, double x, double y, double z, int color) {
		double length = 0.28D;
		for (int dx = 0; dx <= 1; ++dx) for (int dz = 0; dz <= 1; ++dz) {
			double px = x + dx, pz = z + dz;
			line(lines, px, y, pz, px + (dx == 0 ? length : -length), y, pz, color, 3.0F);
			line(lines, px, y, pz, px, y, pz + (dz == 0 ? length : -length), color, 3.0F);
		}
	}

	private static void line(List<Segment> lines, double x, double y, double z,
		double x2, double y2, double z2, int color, float width) {
		lines.add(new Segment(new Vec3(x, y, z), new Vec3(x2, y2, z2), color, width));
	}

	/**
	 * Reads display once so one frame uses one snapshot. It skips drawing beyond 96 blocks from
	 * the origin and translates by origin minus camera, so the geometry stays relative to the
	 * camera.
	 */
	private void submit(LevelRenderContext context) {
		Minecraft client = Minecraft.getInstance();
		Display snapshot = display;
		if (snapshot == null || snapshot.geometry == null || client.level != selectedLevel
				|| !holdingPlanner(client)) return;
		Geometry geometry = snapshot.geometry;
		Vec3 camera = context.levelState().cameraRenderState.pos;
		if (geometry.origin.distanceToSqr(camera) > 96.0D * 96.0D) return;
		PoseStack pose = context.poseStack();
		pose.pushPose();
		pose.translate(geometry.origin.x - camera.x, geometry.origin.y - camera.y, geometry.origin.z - camera.z);
		// Each quad is emitted as four corners on a flat y plane.
		if (!geometry.quads.isEmpty()) context.submitNodeCollector().submitCustomGeometry(pose, RenderTypes.debugQuads(), (entry, buffer) -> {
			for (Quad quad : geometry.quads) {
				vertex(entry, buffer, quad.x, quad.y, quad.z, quad.color);
				vertex(entry, buffer, quad.x, quad.y, quad.z + quad.depth, quad.color);
				vertex(entry, buffer, quad.x + quad.width, quad.y, quad.z + quad.depth, quad.color);
				vertex(entry, buffer, quad.x + quad.width, quad.y, quad.z, quad.color);
			}
		});
		context.submitNodeCollector().submitCustomGeometry(pose, RenderTypes.linesTranslucent(), (entry, buffer) -> {
			for (Segment line : geometry.segments) {
				// The line render type takes the segment direction as its normal.
				Vec3 normal = line.end.subtract(line.start).normalize();
				lineVertex(entry, buffer, line.start, normal, line.color, line.width);
				lineVertex(entry, buffer, line.end, normal, line.color, line.width);
			}
		});
		pose.popPose();
	}

	private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, double x, double y, double z, int color) {
		consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(color);
	}

	private static void lineVertex(PoseStack.Pose pose, VertexConsumer consumer,
			Vec3 position, Vec3 normal, int color, float width) {
		consumer.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
				.setColor(color).setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z)
				.setLineWidth(width);
	}

	/**
	 * Panel width is at most 380 and shrinks to the screen width minus 20; below 80 nothing is
	 * drawn. Text wraps at width minus 18. Height is 10 per line plus 14, e.g. 3 lines give 44,
	 * placed 78 pixels above the bottom edge but no higher than y 8.
	 */
	private void hud(GuiGraphicsExtractor graphics) {
		Minecraft client = Minecraft.getInstance();
		Display snapshot = display;
		if (snapshot == null || client.level == null || !holdingPlanner(client)) return;
		int width = Math.min(380, graphics.guiWidth() - 20);
		if (width < 80) return;
		ArrayList<FormattedCharSequence> lines = new ArrayList<>();
		for (Component component : new Component[]{snapshot.instruction, snapshot.status,
				snapshot.dimensions, snapshot.protectedWater}) {
			if (component != null) lines.addAll(client.font.split(component, width - 18));
		}
		int height = lines.size() * 10 + 14, x = (graphics.guiWidth() - width) / 2;
		int y = Math.max(8, graphics.guiHeight() - 78 - height);
		graphics.fill(x, y, x + width, y + height, 0xc51a252b);
		// A 3-pixel stripe on the left edge carries the status color.
		graphics.fill(x, y, x + 3, y + height, argb(snapshot.color, 230));
		int textY = y + 7;
		for (FormattedCharSequence line : lines) {
			graphics.text(client.font, line, x + 10, textY, 0xffdeecef, false);
			textY += 10;
		}
	}

	private record Segment(Vec3 start, Vec3 end, int color, float width) {}
	private record Quad(double x, double y, double z, double width, double depth, int color) {}
	/**
	 * Copies the builder lists so the render lambdas see fixed contents.
	 */
	private record Geometry(Vec3 origin, List<Quad> quads, List<Segment> segments) {
		Geometry {
			quads = List.copyOf(quads);
			segments = List.copyOf(segments);
		}
	}
	/**
	 * Lines of text for the HUD, in display order, plus the panel color; null parts are skipped.
	 */
	private record Display(@Nullable Geometry geometry, Component instruction,
			@Nullable Component status, @Nullable Component dimensions,
			@Nullable Component protectedWater, int color) {}
}
