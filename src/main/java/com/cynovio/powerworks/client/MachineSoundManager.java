/*
 * Plays looping client-side sounds for running machines near the player. Each end-of-client-tick
 * it updates the tracked loops and retires any whose block entity was replaced or unloaded, moved
 * out of range, or finished fading out. Every ten ticks it scans a 5x5 chunk area around the
 * listener, keeps the nearest active machines up to a fixed voice cap, and starts loops for them.
 * signal() turns each supported block entity into a sound, gain, pitch and emitter position, and
 * MachineLoop eases its volume and pitch toward that signal every tick. All tracked state is
 * dropped when the world changes or the player disconnects.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.generation.CombustionGeneratorBlock;
import com.cynovio.powerworks.generation.CombustionGeneratorBlockEntity;
import com.cynovio.powerworks.generation.WindRotorDynamics;
import com.cynovio.powerworks.industry.CrusherBlockEntity;
import com.cynovio.powerworks.industry.ElectricFurnaceBlockEntity;
import com.cynovio.powerworks.industry.ElectricHeaterBlockEntity;
import com.cynovio.powerworks.industry.ElectricMotorBlockEntity;
import com.cynovio.powerworks.sound.PowerworksSounds;
import com.cynovio.powerworks.steam.SteamStationBlockEntity;
import com.cynovio.powerworks.wind.WindTurbineBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

/** Stable, distance-bounded workshop loops. */
public final class MachineSoundManager {
    /**
     * ENTITIES_PER_CHUNK_PASS is 2048 / 25 = 81 by integer division, so one discovery pass over
     * the 25 chunks examines at most 2025 block entities.
     */
    private static final int DISCOVERY_INTERVAL = 10, PENDING_START_GRACE_TICKS = 40, MAX_LOOPS = 48, MAX_SCANNED_ENTITIES = 2048, ENTITIES_PER_CHUNK_PASS = MAX_SCANNED_ENTITIES / 25;
    /**
     * Distances are compared squared against RANGE_SQUARED (1024), so no square root is taken.
     */
    private static final double RANGE = 32.0, RANGE_SQUARED = RANGE * RANGE;
    /**
     * Read once at class load from a JVM system property, for example
     * -Dpowerworks.qa.machineSoundTrace=true, and it cannot change while the game runs.
     */
    private static final boolean TRACE = Boolean.getBoolean("powerworks.qa.machineSoundTrace");
    private static final MachineSoundManager INSTANCE = new MachineSoundManager();
    /**
     * Holds at most one loop per machine position; keys are immutable copies of the owner's
     * position.
     */
    private final Map<BlockPos, MachineLoop> loops = new HashMap<>();
    /**
     * Keyed by the packed chunk coordinates built in discover(), so each loaded chunk resumes its
     * scan where the previous pass stopped.
     */
    private final Map<Long, ScanCursor> scanCursors = new HashMap<>();
    /**
     * Sound kinds that were already logged as unavailable or not started, so the trace logs each
     * failure once until that kind starts or the world changes.
     */
    private final Set<String> unavailableSamples = new HashSet<>();
    private ClientLevel world;
    /**
     * discoveryCountdown counts ticks until the next scan, and traceCountdown counts ticks until
     * the next trace summary.
     */
    private int discoveryCountdown, traceCountdown;

    private MachineSoundManager() {}

    /**
     * Must be registered only once, because each registration would run tick() an extra time per
     * client tick.
     */
    public static void init() { ClientTickEvents.END_CLIENT_TICK.register(INSTANCE::tick); }

    private void tick(Minecraft client) {
        // With no player the next world counts as null, so a disconnect also triggers stopAll().
        var nextWorld = client.player == null ? null : client.level;
        if (world != nextWorld) {
            stopAll(client);
            world = nextWorld;
            // Resetting to 0 makes the first tick in the new world decrement to -1 and scan at
            // once.
            discoveryCountdown = 0;
            if (TRACE) traceSummary(client);
        }
        // While the game is paused, loops are neither updated nor retired, and no scan runs.
        if (world == null || client.player == null || client.isPaused()) return;

        Entity camera = client.getCameraEntity();
        // Distances are measured from the camera entity's eyes, or from the player's position when
        // there is no camera entity.
        Vec3 listener = camera == null ? client.player.position() : camera.getEyePosition();
        // Drop loops whose owner is gone or replaced, or whose emitter has left the listener's range.
        var iterator = loops.values().iterator();
        while (iterator.hasNext()) {
            MachineLoop loop = iterator.next();
            // A Steam Station must also keep the same identity.
            if (!current(world, loop.owner, loop.block) || !loop.sameStationIdentity()) { retire(client, loop, "owner_replaced_or_unloaded"); iterator.remove(); continue; }
            Signal signal = signal(world, loop.owner);
            // signal() returns null once the block entity no longer maps to a sound, for example a
            // combustion generator of another kind.
            if (signal == null || signal.emitter().distanceToSqr(listener) > RANGE_SQUARED) { retire(client, loop, "emitter_removed_or_out_of_range"); iterator.remove(); continue; }
            // ageTicks counts manager ticks since the loop was created; discover() uses it as the
            // start grace period.
            loop.target(signal); loop.ageTicks++;
            // isStopped() becomes true after MachineLoop.tick() has faded the loop out to silence
            // and called stop().
            if (loop.isStopped()) { retire(client, loop, "activity_ended"); iterator.remove(); }
        }

        if (--discoveryCountdown <= 0) {
            discoveryCountdown = DISCOVERY_INTERVAL;
            discover(client, listener);
        }
        if (TRACE && --traceCountdown <= 0) {
            traceCountdown = 40;
            traceSummary(client);
        }
    }

    private void discover(Minecraft client, Vec3 listener) {
        // The arithmetic shift floors toward negative infinity, so x = -1 gives chunk -1, not 0.
        int chunkX = BlockPos.containing(listener).getX() >> 4;
        int chunkZ = BlockPos.containing(listener).getZ() >> 4;
        Map<BlockPos, Candidate> observed = new HashMap<>();
        // Already playing loops always stay candidates, whatever the scan cursors reach this pass.
        for (MachineLoop loop : loops.values()) observe(observed, loop.owner, listener);
        // Scan the chunks in order of distance from the listener.
        List<ChunkSlot> chunkOrder = new ArrayList<>(25);
        // The listener's chunk plus two chunks on each side reaches at least 32 blocks from the
        // listener horizontally, which covers RANGE.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int x = chunkX + dx, z = chunkZ + dz;
                // Horizontal distance from the listener to the nearest point of this chunk.
                double px = x * 16.0, pz = z * 16.0;
                // A listener inside the chunk clamps to its own coordinates, so that chunk gets
                // distance 0 and is scanned first.
                double nearestX = Math.clamp(listener.x, px, px + 16.0), nearestZ = Math.clamp(listener.z, pz, pz + 16.0);
                double distance = (listener.x - nearestX) * (listener.x - nearestX) + (listener.z - nearestZ) * (listener.z - nearestZ);
                chunkOrder.add(new ChunkSlot(x, z, distance));
            }
        }
        // Ties are broken by x and then z, so chunks at equal distance are always scanned in the
        // same order.
        chunkOrder.sort(Comparator.comparingDouble(ChunkSlot::distance).thenComparingInt(ChunkSlot::x).thenComparingInt(ChunkSlot::z));
        Set<Long> loadedChunks = new HashSet<>();
        for (ChunkSlot slot : chunkOrder) {
            // The false argument means only chunks that are already fully loaded are returned;
            // nothing is loaded here.
            var chunk = world.getChunkSource().getChunk(slot.x(), slot.z(), ChunkStatus.FULL, false);
            if (chunk == null) continue;
            // Both coordinates go through toUnsignedLong so that a negative x such as -1 fills
            // only the low 32 bits (0xFFFFFFFF) and cannot overwrite the z bits.
            long chunkKey = Integer.toUnsignedLong(slot.x()) | (Integer.toUnsignedLong(slot.z()) << 32);
            loadedChunks.add(chunkKey);
            ScanCursor cursor = scanCursors.get(chunkKey);
            // A cursor is rebuilt when the chunk object at that key has changed, for example after
            // the chunk was reloaded.
            if (cursor == null || cursor.chunk != chunk) {
                cursor = new ScanCursor(chunk);
                scanCursors.put(chunkKey, cursor);
            }
            // The iterator restarts only once it is exhausted, so a dense chunk is covered over
            // several passes; 200 block entities take three passes of 81, 81 and 38.
            cursor.beginPass();
            for (int scanned = 0; scanned < ENTITIES_PER_CHUNK_PASS; scanned++) {
                BlockEntity entity = cursor.next();
                if (entity == null) break;
                if (!entity.isRemoved() && entity.getLevel() == world) observe(observed, entity, listener);
            }
        }
        // Cursors for chunks that were not loaded, or were outside the 5x5 area this pass, are
        // discarded.
        scanCursors.keySet().retainAll(loadedChunks);
        List<Candidate> candidates = new ArrayList<>(observed.values());
        // Nearest first, with the packed block position as a tiebreak, so equal distances always
        // produce the same order.
        candidates.sort(Comparator.comparingDouble(Candidate::distance).thenComparingLong(candidate -> candidate.owner().getBlockPos().asLong()));
        if (candidates.size() > MAX_LOOPS) candidates.subList(MAX_LOOPS, candidates.size()).clear();
        Map<BlockPos, Candidate> selected = new HashMap<>();
        for (Candidate candidate : candidates) selected.put(candidate.owner().getBlockPos(), candidate);

        // Stop loops that left the current bounded set before starting a replacement.
        var iterator = loops.values().iterator();
        while (iterator.hasNext()) {
            var loop = iterator.next();
            Candidate candidate = selected.get(loop.owner.getBlockPos());
            // A loop the sound engine no longer reports as active is retired only after 40 ticks,
            // which gives a new loop time to start in the engine.
            if (!client.getSoundManager().isActive(loop) && loop.ageTicks >= PENDING_START_GRACE_TICKS) {
                retire(client, loop, "engine_channel_stopped_or_reloaded");
                iterator.remove();
            } else if (candidate != null && candidate.owner() != loop.owner) {
                retire(client, loop, "owner_replaced");
                iterator.remove();
            } else if (candidate == null && candidates.size() == MAX_LOOPS) {
                retire(client, loop, "nearest_voice_budget");
                iterator.remove();
            }
        }

        // Start at most the remaining voices from nearest to farthest. Failed starts are not
        // retained and are tried again on a later discovery cycle.
        for (Candidate candidate : candidates) {
            BlockPos position = candidate.owner().getBlockPos();
            // Positions already playing are skipped, and once 48 loops exist the remaining
            // candidates are not started.
            if (loops.containsKey(position) || loops.size() >= MAX_LOOPS) continue;
            // If the master or blocks volume is zero, no new loops start, but existing ones keep
            // running.
            if (client.options.getSoundSourceVolume(SoundSource.MASTER) <= 0.0f || client.options.getSoundSourceVolume(SoundSource.BLOCKS) <= 0.0f) continue;
            String kind = candidate.signal().event().location().toString();
            // getSoundEvent returns null when no sound definition is loaded for that location, so
            // the candidate is skipped and tried again on a later scan.
            var resolvedEvent = client.getSoundManager().getSoundEvent(candidate.signal().event().location());
            if (resolvedEvent == null) {
                if (TRACE && unavailableSamples.add(kind))
                    Powerworks.LOGGER.info("PW_MACHINE_SOUND unavailable kind={}", kind);
                continue;
            }
            MachineLoop loop = new MachineLoop(candidate.owner(), candidate.signal());
            var result = client.getSoundManager().play(loop);
            // Any result other than NOT_STARTED counts as started, including a loop started
            // silently.
            if (result != SoundEngine.PlayResult.NOT_STARTED) {
                unavailableSamples.remove(kind);
                // An immutable copy is used as the key, so the map key cannot change if the
                // owner's position is a mutable instance.
                loops.put(position.immutable(), loop);
                if (TRACE) Powerworks.LOGGER.info("PW_MACHINE_SOUND start kind={} result={}", kind, result);
            } else if (TRACE && unavailableSamples.add(kind)) {
                Powerworks.LOGGER.info("PW_MACHINE_SOUND not_started kind={}", kind);
            }
        }
    }

    private void observe(Map<BlockPos, Candidate> observed, BlockEntity entity, Vec3 listener) {
        Signal signal = signal(world, entity);
        // Machines whose gain is zero are never candidates, so idle machines never start a loop.
        if (signal == null || signal.gain() <= 0.0f) return;
        double distance = signal.emitter().distanceToSqr(listener);
        // This overwrites the entry that the pre-pass over existing loops made for the same
        // position, so each position appears once.
        if (distance <= RANGE_SQUARED) observed.put(entity.getBlockPos(), new Candidate(entity, signal, distance));
    }

    private void stopAll(Minecraft client) {
        for (MachineLoop loop : loops.values()) retire(client, loop, "world_changed_or_disconnected");
        loops.clear();
        // Cursors hold chunks of the old world, so they are cleared together with the loops.
        scanCursors.clear();
        unavailableSamples.clear();
    }

    private static void retire(Minecraft client, MachineLoop loop, String reason) {
        // finish() marks the instance stopped before the engine is told to stop it, so tick() sees
        // a stopped loop even if the engine keeps it briefly.
        loop.finish();
        client.getSoundManager().stop(loop);
        if (TRACE)
            Powerworks.LOGGER.info("PW_MACHINE_SOUND stop kind={} reason={}", loop.kind, reason);
    }

    private void traceSummary(Minecraft client) {
        // TreeMaps keep the sound kinds sorted, so the logged maps list them in a stable order.
        Map<String, Integer> countsByKind = new TreeMap<>();
        Map<String, Integer> activeByKind = new TreeMap<>();
        int active = 0;
        for (MachineLoop loop : loops.values()) {
            countsByKind.merge(loop.kind, 1, Integer::sum);
            if (client.getSoundManager().isActive(loop)) { active++; activeByKind.merge(loop.kind, 1, Integer::sum); }
        }
        Powerworks.LOGGER.info("PW_MACHINE_SOUND counts tracked={} engineActive={} countsByKind={} activeByKind={} world={} range={} cap={}",
                loops.size(), active, countsByKind, activeByKind, world == null ? "none" : world.dimension().identifier(), RANGE, MAX_LOOPS);
    }

    private static LevelChunk loadedChunk(ClientLevel world, BlockPos pos) {
        return world.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
    }

    private static BlockEntity loadedEntity(ClientLevel world, BlockPos pos) {
        var chunk = loadedChunk(world, pos);
        // The CHECK creation type only looks up an existing block entity and creates none.
        return chunk == null ? null : chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
    }

    /**
     * True only while the owner is still the live block entity at its position, in this world, and
     * the block there is unchanged.
     */
    private static boolean current(ClientLevel world, BlockEntity owner, Block block) {
        if (owner.isRemoved() || owner.getLevel() != world) return false;
        var chunk = loadedChunk(world, owner.getBlockPos());
        return chunk != null && chunk.getBlockEntity(owner.getBlockPos(), LevelChunk.EntityCreationType.CHECK) == owner
            && chunk.getBlockState(owner.getBlockPos()).is(block);
    }

    private static Signal signal(ClientLevel world, BlockEntity entity) {
        BlockPos pos = entity.getBlockPos();
        Vec3 center = Vec3.atCenterOf(pos);
        // An electric motor plays at full gain only while it is both enabled and running.
        if (entity instanceof ElectricMotorBlockEntity motor) return new Signal(PowerworksSounds.ELECTRIC_MOTOR, motor.enabled() && motor.isRunning() ? 1f : 0f, 1f, center);
        if (entity instanceof CrusherBlockEntity crusher) {
            // The Crusher runs only while an accepted, running motor sits at its rear.
            BlockPos feedPos = pos.relative(crusher.facing().getOpposite());
            BlockEntity feed = loadedEntity(world, feedPos);
            // The motor behind the Crusher must itself be current and accepted by the Crusher
            // before its running state counts.
            boolean powered = feed instanceof ElectricMotorBlockEntity motor && current(world, motor, motor.getBlockState().getBlock()) && crusher.acceptsMotor(motor) && motor.enabled() && motor.isRunning();
            return new Signal(PowerworksSounds.CRUSHER, powered ? 1f : 0f, 1f, center);
        }
        if (entity instanceof ElectricFurnaceBlockEntity furnace) return new Signal(PowerworksSounds.ELECTRIC_FURNACE, furnace.enabled() && furnace.isRunning() ? 1f : 0f, 1f, center);
        if (entity instanceof ElectricHeaterBlockEntity heater) return new Signal(PowerworksSounds.ELECTRIC_HEATER, heater.enabled() && heater.isRunning() ? 1f : 0f, 1f, center);
        // Gain and pitch follow the rotor speed; the sound plays at the hub in front of the block.
        if (entity instanceof WindTurbineBlockEntity turbine) {
            double speed = WindRotorDynamics.safeSpeed(turbine.rotorSpeedFactor());
            double rpm = speed * WindRotorDynamics.ratedRpm(turbine.size());
            Vec3 hub = center.add(turbine.facing().getStepX(), 0.0, turbine.facing().getStepZ());
            // Gain is the square root of the clamped speed, so speed 0.25 gives gain 0.5; speeds
            // at or below 0.005 are silent.
            float gain = speed > 0.005 ? (float) Math.sqrt(Math.clamp(speed, 0.0, 1.0)) : 0f;
            // Pitch rises with rotor RPM, clamped to 0.65..1.35.
            float pitch = (float) Math.clamp(0.65 + 0.35 * rpm / 12.0, 0.65, 1.35);
            return new Signal(PowerworksSounds.WIND_ROTOR, gain, pitch, hub);
        }
        if (entity instanceof CombustionGeneratorBlockEntity generator) {
            BlockState state = generator.getBlockState();
            boolean powered = generator.enabled() && state.getValue(CombustionGeneratorBlock.LIT);
            if (generator instanceof SteamStationBlockEntity station) {
                // A Steam Station's loop plays at the Steam Turbine in front of it, and only while
                // that turbine faces the same way as the station.
                BlockPos turbinePos = pos.relative(station.facing());
                var chunk = loadedChunk(world, turbinePos);
                BlockState turbine = chunk == null ? null : chunk.getBlockState(turbinePos);
                boolean turbineCurrent = turbine != null && turbine.is(Powerworks.STEAM_TURBINE) && turbine.getValue(CombustionGeneratorBlock.FACING) == station.facing();
                return new Signal(PowerworksSounds.STEAM_TURBINE, turbineCurrent && powered ? 1f : 0f, 1f, Vec3.atCenterOf(turbinePos));
            }
            return switch (generator.kind()) {
                case COAL_GENERATOR -> new Signal(PowerworksSounds.COAL_GENERATOR, powered ? 1f : 0f, 1f, center);
                case FUEL_GENERATOR -> new Signal(PowerworksSounds.FUEL_GENERATOR, powered ? 1f : 0f, 1f, center);
                // Combustion generators of any other kind get no signal and therefore no loop.
                default -> null;
            };
        }
        return null;
    }

    private static final class MachineLoop extends AbstractTickableSoundInstance {
        /**
         * block and stationIdentity are captured at creation so the manager can detect a replaced
         * block or station.
         */
        final BlockEntity owner; final Block block; final UUID stationIdentity; final String kind;
        final float acousticPitchVariation;
        float targetVolume, targetPitch; int ageTicks;

        MachineLoop(BlockEntity owner, Signal signal) {
            super(signal.event(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            this.owner = owner; this.block = owner.getBlockState().getBlock();
            this.kind = signal.event().location().toString();
            // Motors and Crushers get a fixed per-position pitch offset; other machines keep
            // their signal pitch unchanged.
            this.acousticPitchVariation = owner instanceof ElectricMotorBlockEntity || owner instanceof CrusherBlockEntity ? workshopPitchVariation(owner.getBlockPos()) : 1f;
            this.stationIdentity = owner instanceof SteamStationBlockEntity station ? station.identity() : null;
            // The loop starts at volume 0 with linear distance attenuation and is not positioned
            // relative to the listener.
            this.looping = true; this.delay = 0; this.relative = false; this.attenuation = Attenuation.LINEAR; this.volume = 0f;
            // Pitch is set directly at start while volume fades in from 0, so a new loop does not
            // glide in pitch.
            this.pitch = signal.pitch() * acousticPitchVariation;
            target(signal);
        }

        private static float workshopPitchVariation(BlockPos position) {
            // Deterministic offset in the range 0.98..1.02. A 64-bit hash finalizer depends only
            // on the BlockPos, so one machine keeps the same pitch across sessions.
            long value = position.asLong();
            value = (value ^ (value >>> 33)) * -49064778989728563L;
            value = (value ^ (value >>> 33)) * -4265267296055464877L;
            value ^= value >>> 33;
            // The top 16 bits give a bucket from 0 to 65535, which maps linearly onto 0.98 (bucket
            // 0) to 1.02 (bucket 65535).
            int bucket = (int) (value >>> 48);
            return 0.98f + (float) (bucket * (0.04 / 65535.0));
        }

        /**
         * Non-station loops always pass; a station loop passes only while the owner still reports
         * the UUID captured at creation.
         */
        boolean sameStationIdentity() { return stationIdentity == null || owner instanceof SteamStationBlockEntity station && stationIdentity.equals(station.identity()); }

        void target(Signal signal) {
            this.targetVolume = Math.clamp(signal.gain(), 0f, 1f);
            // The target pitch includes the fixed per-position offset.
            this.targetPitch = Math.clamp(signal.pitch() * acousticPitchVariation, 0.5f, 2.0f);
            this.x = signal.emitter().x; this.y = signal.emitter().y; this.z = signal.emitter().z;
        }

        @Override
        public boolean canStartSilent() {
            // The loop starts at zero volume and fades in.
            return true;
        }

        @Override
        public void tick() {
            // Volume rises by at most 0.20 per tick and falls by at most 1/6, so a full fade-in
            // takes 5 ticks and a full fade-out takes 6.
            float rate = targetVolume > volume ? 0.20f : 0.16666667f;
            volume += Math.clamp(targetVolume - volume, -rate, rate);
            // Pitch moves 20% of the remaining gap each tick, so it approaches the target
            // gradually and never overshoots.
            pitch += (targetPitch - pitch) * 0.20f;
            // Stop only once the loop has faded out completely.
            if (targetVolume == 0f && volume <= 0.0001f) stop();
        }

        void finish() { stop(); }
    }

    private record Signal(SoundEvent event, float gain, float pitch, Vec3 emitter) {}
    private record Candidate(BlockEntity owner, Signal signal, double distance) {}
    private record ChunkSlot(int x, int z, double distance) {}

    /** Round-robins a high-density loaded chunk instead of discarding a low-order entity forever. */
    private static final class ScanCursor {
        /**
         * The chunk reference is compared by identity in discover() to detect a reloaded chunk.
         */
        final LevelChunk chunk;
        Iterator<BlockEntity> entries;
        ScanCursor(LevelChunk chunk) { this.chunk = chunk; reset(); }
        private void reset() { entries = chunk.getBlockEntities().values().iterator(); }
        void beginPass() { if (!entries.hasNext()) reset(); }
        BlockEntity next() {
            try {
                return entries.hasNext() ? entries.next() : null;
            } catch (ConcurrentModificationException changedMap) {
                reset();
                return null;
            }
        }
    }
}
