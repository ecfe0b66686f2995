/*
 * Replaces the block selection outline of connected cables that have at least one LOW horizontal
 * connection with line edges taken from CableOutlineGeometry. The running game version picks one
 * of two paths at construction. In the legacy path, geometry is queued while submits are
 * collected. The vanilla outline is then cancelled only if that geometry was emitted for the same
 * frame, outline and block. In the submit path, geometry is queued directly from the outline
 * event. Under any other version the vanilla outline always stays. A single instance shares the
 * frame counter, the pending snapshot, an edge cache and a once-only failure flag across the three
 * event handlers.
 */
package com.cynovio.powerworks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.ConnectedCableBlock;
import com.cynovio.powerworks.block.PowerNodeBlock;
import com.cynovio.powerworks.geometry.CableOutlineGeometry;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

public final class CableSelectionRenderer {
    private static final CableSelectionRenderer INSTANCE = new CableSelectionRenderer();

    /**
     * At most one of these is true, because each compares the version against different exact
     * strings.
     */
    private final boolean legacyRenderOutline;
    private final boolean supportedSubmitOutline;

    /**
     * The frame counter advances only in legacy mode, so a snapshot left over from an earlier
     * frame never matches.
     */
    private long frame;
    /**
     * This holds the snapshot queued during the current frame's collect step. It stays null when
     * nothing was queued.
     */
    private Snapshot pending;
    /**
     * The edges are cached against the last block state seen, compared by identity, so geometry is
     * rebuilt only when the cable's state changes.
     */
    private BlockState cachedState;
    private List<CableOutlineGeometry.Segment> cachedEdges;
    /**
     * This ensures a render failure is logged only once per session, not every frame.
     */
    private boolean failureReported;

    private CableSelectionRenderer() {
        String version = FabricLoader.getInstance().getModContainer("minecraft")
                .orElseThrow().getMetadata().getVersion().getFriendlyString();
        legacyRenderOutline = "26.1.2".equals(version);
        supportedSubmitOutline = "26.2".equals(version) || "26.3".equals(version);
    }

    public static void init() {
        // Clearing the pending snapshot at the start of each frame keeps the legacy outline check
        // from seeing a previous frame's geometry.
        LevelRenderEvents.START_MAIN.register(context -> {
            if (INSTANCE.legacyRenderOutline) {
                INSTANCE.pending = null;
                INSTANCE.frame++;
            }
        });
        LevelRenderEvents.COLLECT_SUBMITS.register(INSTANCE::collectLegacy);
        LevelRenderEvents.BEFORE_BLOCK_OUTLINE.register(INSTANCE::beforeOutline);
    }

    private void collectLegacy(LevelRenderContext context) {
        if (!legacyRenderOutline) {
            return;
        }
        // The field is cleared before any work, so it stays null if snapshot or queue fails
        // partway.
        pending = null;
        Snapshot snapshot = snapshot(context, context.levelState().blockOutlineRenderState);
        Snapshot queued = null;
        if (snapshot != null && queue(context, snapshot)) {
            queued = snapshot;
        }
        pending = queued;
    }

    /**
     * Returning true leaves the vanilla outline in place. False is returned only when smooth
     * geometry has been, or in submit mode has just been, queued for this outline.
     */
    private boolean beforeOutline(LevelRenderContext context, BlockOutlineRenderState outline) {
        if (legacyRenderOutline) {
            Snapshot snapshot = pending;
            // In legacy mode, the vanilla outline is suppressed only when all of these hold: a
            // snapshot exists, its geometry was emitted, it comes from the current frame, it
            // refers to the same outline and render state, and the block is unchanged.
            return snapshot == null || !snapshot.emitted || snapshot.frame != frame
                    || snapshot.outline != outline || snapshot.renderState != context.levelState()
                    || !stillMatches(snapshot);
        }
        if (!supportedSubmitOutline) {
            return true;
        }
        Snapshot snapshot = snapshot(context, outline);
        return snapshot == null || !queue(context, snapshot);
    }

    private Snapshot snapshot(LevelRenderContext context, BlockOutlineRenderState outline) {
        Minecraft client = Minecraft.getInstance();
        if (outline == null || client.level == null || client.player == null) {
            return null;
        }
        // An outline that is no longer the level state's current one is ignored.
        if (context.levelState().blockOutlineRenderState != outline) {
            return null;
        }
        BlockPos position = outline.pos();
        Vec3 camera = context.levelState().cameraRenderState.pos;
        // Targets more than 64 blocks from the camera (4096 squared) are skipped, as are
        // non-finite camera positions.
        if (camera == null || !Double.isFinite(camera.x)
                || !Double.isFinite(camera.y) || !Double.isFinite(camera.z)
                || Vec3.atCenterOf(position).distanceToSqr(camera) > 4096.0) {
            return null;
        }
        BlockState state = loadedState(client.level, position);
        if (state == null || !(state.getBlock() instanceof ConnectedCableBlock cable)) {
            return null;
        }
        boolean low = false;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            low |= state.getValue(ConnectedCableBlock.property(direction))
                    == ConnectedCableBlock.Connection.LOW;
        }
        if (!low || state.getShape(client.level, position) != outline.shape()) {
            // Only cables with a low horizontal connection whose shape still
            // matches the vanilla outline get the smooth outline.
            return null;
        }
        // Direction names map one-to-one onto Face names, and the cable's connection names onto
        // the geometry's Connection names. valueOf would throw on a name with no match.
        if (cachedState != state) {
            CableOutlineGeometry.Connection[] connections = new CableOutlineGeometry.Connection[6];
            for (Direction direction : Direction.values()) {
                CableOutlineGeometry.Face face = CableOutlineGeometry.Face.valueOf(direction.name());
                connections[face.ordinal()] = CableOutlineGeometry.Connection.valueOf(
                        state.getValue(ConnectedCableBlock.property(direction)).name());
            }
            cachedEdges = CableOutlineGeometry.edges(
                    cable.kind() == PowerNodeBlock.Kind.HV_CABLE, connections);
            cachedState = state;
        }
        return new Snapshot(client.level, context.levelState(), outline,
                state, cachedEdges, frame);
    }

    /**
     * Returns null for heights outside the level or for chunks not fully loaded. Callers treat
     * either case as no cable.
     */
    private static BlockState loadedState(ClientLevel level, BlockPos position) {
        if (position.getY() < level.getMinY() || position.getY() > level.getMaxY()) {
            return null;
        }
        // Do not advance chunk status while a renderer checks an interaction
        // outline.
        LevelChunk chunk = level.getChunkSource().getChunk(
                position.getX() >> 4, position.getZ() >> 4, ChunkStatus.FULL, false);
        return chunk == null ? null : chunk.getBlockState(position);
    }

    /**
     * A snapshot stays valid only while the same level is open, a player exists, its outline is
     * still current, and the block state at its position is the identical object.
     */
    private static boolean stillMatches(Snapshot snapshot) {
        Minecraft client = Minecraft.getInstance();
        return client.level == snapshot.level && client.player != null
                && snapshot.renderState.blockOutlineRenderState == snapshot.outline
                && loadedState(snapshot.level, snapshot.position) == snapshot.state;
    }

    /**
     * Returns false, leaving the vanilla outline, when the snapshot is stale, has no edges, or
     * submitting throws.
     */
    private boolean queue(LevelRenderContext context, Snapshot snapshot) {
        if (!stillMatches(snapshot) || snapshot.edges.isEmpty()) {
            return false;
        }
        Vec3 camera = context.levelState().cameraRenderState.pos;
        PoseStack pose = new PoseStack();
        // The pose moves the origin to the block's corner relative to the camera, so the edge
        // points only need block-local coordinates.
        pose.translate(snapshot.position.getX() - camera.x,
                snapshot.position.getY() - camera.y,
                snapshot.position.getZ() - camera.z);
        try {
            context.submitNodeCollector().submitCustomGeometry(pose, RenderTypes.lines(),
                    (entry, vertices) -> {
                        // High contrast draws a wide white line with a narrower black line on top.
                        // Otherwise a single translucent black line is drawn.
                        if (snapshot.outline.highContrast()) {
                            draw(entry, vertices, snapshot.edges, 0xFFFFFFFF, 4.0F);
                            draw(entry, vertices, snapshot.edges, 0xFF000000, 2.0F);
                        } else {
                            draw(entry, vertices, snapshot.edges, 0x66000000, 2.0F);
                        }
                        // The vanilla outline is only suppressed once this
                        // geometry has actually been emitted.
                        snapshot.emitted = true;
                    });
        } catch (RuntimeException failure) {
            // The RuntimeException is caught so the frame still renders with vanilla edges, and
            // the failure is logged only once.
            if (!failureReported) {
                failureReported = true;
                Powerworks.LOGGER.warn("Smooth cable outline unavailable; retaining vanilla selection edges", failure);
            }
            return false;
        }
        return true;
    }

    /**
     * Each segment becomes one start and end vertex pair, and both vertices carry the segment's
     * unit direction as their normal.
     */
    private static void draw(PoseStack.Pose pose, VertexConsumer vertices,
            List<CableOutlineGeometry.Segment> edges, int color, float width) {
        for (CableOutlineGeometry.Segment edge : edges) {
            CableOutlineGeometry.Point start = edge.start();
            CableOutlineGeometry.Point end = edge.end();
            double dx = end.x() - start.x();
            double dy = end.y() - start.y();
            double dz = end.z() - start.z();
            // For a segment from (0,2,0) to (16,2,0), dx is 16, the length is 16, and the normal
            // is (1,0,0).
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            vertex(pose, vertices, start, dx / length, dy / length, dz / length, color, width);
            vertex(pose, vertices, end, dx / length, dy / length, dz / length, color, width);
        }
    }

    /**
     * Points are in 1/16-block units, so a coordinate of 8 becomes 0.5 inside the translated pose.
     */
    private static void vertex(PoseStack.Pose pose, VertexConsumer vertices,
            CableOutlineGeometry.Point point, double nx, double ny, double nz,
            int color, float width) {
        vertices.addVertex(pose, (float) (point.x() / 16.0),
                        (float) (point.y() / 16.0), (float) (point.z() / 16.0))
                .setColor(color)
                .setNormal(pose, (float) nx, (float) ny, (float) nz)
                .setLineWidth(width);
    }

    /**
     * Holds everything a later check needs to confirm that queued geometry still belongs to the
     * current outline.
     */
    private static final class Snapshot {
        final ClientLevel level;
        final LevelRenderState renderState;
        final BlockOutlineRenderState outline;
        final BlockPos position;
        final BlockState state;
        final List<CableOutlineGeometry.Segment> edges;
        final long frame;
        /**
         * This is set inside the render callback, only once the lines have actually been written.
         */
        boolean emitted;

        Snapshot(ClientLevel level, LevelRenderState renderState,
                BlockOutlineRenderState outline, BlockState state,
                List<CableOutlineGeometry.Segment> edges, long frame) {
            this.level = level;
            this.renderState = renderState;
            this.outline = outline;
            // The position is stored as an immutable copy, so later changes to the outline's
            // position cannot alter it.
            position = outline.pos().immutable();
            this.state = state;
            this.edges = edges;
            this.frame = frame;
        }
    }
}
