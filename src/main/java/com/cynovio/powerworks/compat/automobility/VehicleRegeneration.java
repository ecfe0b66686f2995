/*
 * Tracks one vehicle's regenerative braking across server ticks, turning engine speed lost to
 * braking or coasting into battery energy only when observed motion agrees. Each tick runs begin,
 * then any observeLoss, observeSteering or block calls, then finish. A change of driver, a skipped
 * tick or a switch of drive mode discards the accumulated credit. Locally driven vehicles are
 * judged by the position change between finish calls. Packet-driven ones queue physics frames in a
 * cadence, pair them with reported motion steps, and apply the same qualification and recovery
 * rules to each pair.
 */
package com.cynovio.powerworks.compat.automobility;

import com.cynovio.powerworks.vehicle.RegenerativeBraking;
import com.cynovio.powerworks.vehicle.TractionBatteryState;
import com.cynovio.powerworks.vehicle.VehicleMotionCadence;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Server-validated per-vehicle regeneration accounting. */
public final class VehicleRegeneration {
    /**
     * Credit carried between ticks; it becomes EMPTY whenever motion fails to qualify.
     */
    private RegenerativeBraking.State state = RegenerativeBraking.EMPTY;
    private Vec3 position;
    private Vec3 previousStep = Vec3.ZERO;
    private UUID driver;
    /**
     * Long.MIN_VALUE matches no real game tick, so the first begin resets and the first finish is
     * not continuous.
     */
    private long sampleTick = Long.MIN_VALUE;
    private long finishedTick = Long.MIN_VALUE;
    private long begunTick = Long.MIN_VALUE;
    private double previousSpeed;
    private double previousEngineSpeed;
    private double engineAtStart;
    private double lossBefore;
    private double lossAfter;
    /**
     * Engine speed that finish expects to see after this tick's observed reductions. begin seeds
     * it, observeLoss and observeSteering overwrite it, and the endpoint test compares engineAfter
     * against it within 1e-5.
     */
    private float expectedFinalSpeed;
    private float steeringBefore;
    private float steeringAfter;
    private boolean observedSteering;
    private boolean blocked;
    private RegenerativeBraking.Mode mode;
    /**
     * Energy recovered by the latest finish. The network path sums it across the pairs of one
     * batch to enforce its per-tick cap.
     */
    private long recovered;
    private int unconfirmedMotionTicks;
    private String status = "idle";
    private boolean networkDriver;
    /**
     * Ties packet motion to one battery id and to an unbroken chain of positions, where each step
     * must start exactly where the last accepted step ended.
     */
    private UUID motionBattery; private Vec3 acceptedAnchor;
    private final VehicleMotionCadence<PhysicsFrame> cadence = new VehicleMotionCadence<>();

    private record PhysicsFrame(
            double engineBefore, float engineAfter, long paid, RegenerativeBraking.Mode mode,
            double lossBefore, double lossAfter, boolean steering,
            float steeringBefore, float steeringAfter, boolean endpoint) {
    }

    /**
     * Also sets blocked. begin overwrites that flag right after its own reset, but a reset from
     * observeValidatedMotion keeps the vehicle blocked until the next begin.
     */
    public void reset() {
        state = RegenerativeBraking.EMPTY;
        position = null;
        previousStep = Vec3.ZERO;
        previousEngineSpeed = 0;
        previousSpeed = 0;
        sampleTick = Long.MIN_VALUE;
        driver = null;
        blocked = true;
        recovered = 0;
        unconfirmedMotionTicks = 0;
        status = "reset";
        cadence.clear(); acceptedAnchor = null; motionBattery = null;
    }

    /**
     * Reports recovery only for the tick in which finish last ran; any other tick reads 0.
     */
    public long recovered(long gameTime) { return finishedTick == gameTime ? recovered : 0; }
    public long creditMicros() { return state.creditMicros() + state.pendingMicros(); }

    public String status() { return status; }

    public void begin(long tick, UUID driverId, double engineSpeed, boolean blocked,
                      RegenerativeBraking.Mode mode) {
        begin(tick, driverId, engineSpeed, blocked, mode, false);
    }

    public void begin(long tick, UUID driverId, double engineSpeed, boolean blocked,
                      RegenerativeBraking.Mode mode, boolean packetDriven) {
        // Example: a last sample at tick 100 and begin at tick 102 gives 100 != 101, so the credit
        // is reset.
        if (driverId == null || !driverId.equals(driver) || sampleTick != tick - 1
                || networkDriver != packetDriven) {
            reset();
        }
        networkDriver = packetDriven;
        driver = driverId; begunTick = tick; engineAtStart = Math.abs(engineSpeed); this.mode = mode;
        // Loss values are zeroed so that a tick without observeLoss can never satisfy lossBefore >
        // lossAfter.
        this.blocked = blocked || driverId == null; lossAfter = 0; lossBefore = 0;
        expectedFinalSpeed = (float) engineSpeed; observedSteering = false;
    }

    public void observeValidatedMotion(long tick, UUID driverId, UUID batteryId, Vec3 before, Vec3 after) {
        if (!networkDriver) return;
        // Any mismatch in driver, battery or anchor, or a non-finite position, drops all
        // accumulated packet state.
        if (driverId == null || !driverId.equals(driver) || batteryId == null
                || motionBattery != null && !motionBattery.equals(batteryId)
                || !finite(before) || !finite(after)
                || acceptedAnchor != null && !acceptedAnchor.equals(before)) {
            reset(); return;
        }
        motionBattery = batteryId; acceptedAnchor = after;
        Vec3 step = after.subtract(before);
        cadence.appendMotion(tick, step.x, step.y, step.z);
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    public void block() { blocked = true; }

    public void observeLoss(float before, float after, RegenerativeBraking.Mode observedMode) {
        if (observedMode != mode || !Float.isFinite(before) || !Float.isFinite(after)) return;
        // Clamps after between 0 and before, keeping the sign of before, so only a shrinking
        // magnitude counts. Example: before -0.8, after -0.5 records a loss from 0.8 to 0.5;
        // before 0.8, after 0.9 clamps to 0.8 and records nothing.
        double magnitude = before >= 0 ? Math.clamp(after, 0f, before) : Math.clamp(after, before, 0f);
        if (Math.abs(magnitude) < Math.abs(before)) {
            lossBefore = Math.abs(before); lossAfter = Math.abs(magnitude);
            expectedFinalSpeed = (float) magnitude;
        }
    }

    public void observeSteering(float before, float after) {
        // Accepts one steering step per tick, and only as an exact float decay (before 1.0 must
        // give 1.0f - 0.00042f). After a recorded loss, the step must also start from that loss's
        // end speed. Anything else blocks the tick.
        if (observedSteering || !Float.isFinite(before) || before <= 0f
                || after != before - before * 0.00042f || after <= 0f
                || after > before || lossBefore > lossAfter && before != expectedFinalSpeed) {
            blocked = true; return;
        }
        observedSteering = true;
        steeringBefore = before; steeringAfter = after; expectedFinalSpeed = after;
    }

    private void dissipateSteering() {
        if (observedSteering) {
            state = RegenerativeBraking.dissipate(state, steeringBefore, steeringAfter);
        }
    }

    public TractionBatteryState finish(AutomobileEntity car, TractionBatteryState battery,
                                       long paid, float engineAfter, boolean blockedNow) {
        long tick = car.level().getGameTime();
        // Runs at most once per game tick and only on the server; repeated calls return the
        // battery unchanged.
        if (car.level().isClientSide() || finishedTick == tick) return battery;
        finishedTick = tick; recovered = 0;
        Vec3 position = car.position();
        if (networkDriver) {
            TractionBatteryState next = finishNetwork(tick, position, battery, paid, engineAfter, blockedNow);
            this.position = position; sampleTick = tick; return next;
        }
        Vec3 step = this.position == null ? Vec3.ZERO : position.subtract(this.position);
        double horizontal = Math.hypot(step.x, step.z);
        // Needs a sample on the previous tick and a begin on this same tick.
        boolean continuous = this.position != null && sampleTick == tick - 1 && begunTick == tick;
        // Horizontal travel is limited to 2.5 per tick and vertical travel to 0.25. Travel must
        // also stay within 1.25× the larger engine speed plus 0.03 (engine 0.4 allows up to 0.53),
        // and it must not point against the previous step.
        boolean qualified = Double.isFinite(horizontal) && horizontal <= 2.5 && Math.abs(step.y) <= 0.25
                && horizontal <= Math.max(engineAtStart, previousEngineSpeed) * 1.25 + 0.03
                && step.x * previousStep.x + step.z * previousStep.z >= -1.0e-6;
        boolean endpoint = Float.isFinite(engineAfter) && Math.abs(engineAfter - expectedFinalSpeed) < 1.0e-5;
        if (battery == null || blocked || blockedNow || !continuous || !qualified || observedSteering && !endpoint) {
            state = RegenerativeBraking.EMPTY; status = "unqualified_motion";
        } else if (paid > 0) {
            // Paid driving funds credit only while moving more than 0.001; standing still clears
            // it.
            state = horizontal > 0.001 ? RegenerativeBraking.fund(state, paid) : RegenerativeBraking.EMPTY;
            dissipateSteering();
            status = horizontal > 0.001 ? "funded" : "stationary";
            unconfirmedMotionTicks = 0;
        } else if (mode != null && lossBefore > lossAfter && previousSpeed > horizontal
                && (horizontal > 0.001 || lossAfter <= 0.001) && endpoint) {
            // Recovery uses whichever drop is smaller. Example: a loss of 1.0 to 0.5 gives ratio
            // 0.5, and motion of 0.4 to 0.3 gives 0.75. boundedAfter is then 0.75, so only the
            // drop from 1.0 to 0.75 counts, limited by the battery's free capacity.
            double observedRatio = horizontal / previousSpeed;
            double engineRatio = lossAfter / lossBefore;
            double boundedAfter = lossBefore * Math.max(engineRatio, observedRatio);
            RegenerativeBraking.Result result = RegenerativeBraking.recover(
                    state, lossBefore, boundedAfter, mode, battery.capacity() - battery.stored());
            state = result.after(); dissipateSteering(); recovered = result.recovered();
            if (recovered > 0) battery = battery.receive(recovered, recovered).after();
            status = recovered > 0 ? mode == RegenerativeBraking.Mode.BRAKE ? "braking" : "coasting" : "fractional";
            unconfirmedMotionTicks = 0;
        } else if (mode != null && lossBefore > lossAfter && horizontal > 0.001
                && horizontal <= previousSpeed + 0.03 && ++unconfirmedMotionTicks <= 2 && endpoint) {
            // Engine loss without confirmed slowdown yet: dissipate the credit without recovering energy.
            RegenerativeBraking.Result dissipated = RegenerativeBraking.recover(
                    state, lossBefore, lossAfter, mode, Long.MAX_VALUE);
            // Keeps only the credit left after the recover call, zeroing pending credit and
            // discarding any recovered amount. This is allowed for two consecutive ticks before
            // falling through to no_recovery, until a funded or recovering tick zeroes the
            // counter.
            state = new RegenerativeBraking.State(dissipated.after().creditMicros(), 0L);
            dissipateSteering();
            status = "awaiting_motion";
        } else {
            state = RegenerativeBraking.EMPTY; status = "no_recovery";
        }
        // A stopped vehicle with an idle engine always ends the tick with no credit.
        if (horizontal <= 0.001 && Math.abs(engineAfter) <= 0.001) state = RegenerativeBraking.EMPTY;
        // These become the baseline for the next tick's continuity, speed and direction checks.
        this.position = position; previousStep = step; previousSpeed = horizontal;
        previousEngineSpeed = Math.abs(engineAfter); sampleTick = tick;
        return battery;
    }

    private void discardNetwork(Vec3 anchor, String discardStatus) {
        // Re-anchors the motion chain at the current server position, so later packet steps must
        // start there.
        state = RegenerativeBraking.EMPTY; cadence.clear(); acceptedAnchor = anchor;
        previousStep = Vec3.ZERO; previousEngineSpeed = 0; previousSpeed = 0;
        unconfirmedMotionTicks = 0; recovered = 0; status = discardStatus;
    }
    private TractionBatteryState finishNetwork(long tick, Vec3 position,
            TractionBatteryState battery, long paid, float engineAfter, boolean blockedNow) {
        boolean endpoint = Float.isFinite(engineAfter) && Math.abs(engineAfter - expectedFinalSpeed) < 1.0e-5;
        // Adds to the local checks a non-negative payment, a matching battery and a motion chain
        // that ends at the server's position.
        if (battery == null || blocked || blockedNow || !finite(position) || this.position == null
                || sampleTick != tick - 1 || begunTick != tick || paid < 0
                || !Double.isFinite(engineAtStart) || !Float.isFinite(engineAfter)
                || motionBattery != null && !motionBattery.equals(battery.id())
                || acceptedAnchor != null && !acceptedAnchor.equals(position)
                || observedSteering && !endpoint || mode != null && lossBefore > lossAfter && !endpoint) {
            discardNetwork(position, "unqualified_motion");
            motionBattery = battery == null ? null : battery.id();
            return battery;
        }
        // The first accepted frame anchors the chain at the server position.
        motionBattery = battery.id(); if (acceptedAnchor == null) acceptedAnchor = position;
        cadence.appendPhysics(tick, new PhysicsFrame(engineAtStart, engineAfter, paid, mode,
                lossBefore, lossAfter, observedSteering, steeringBefore, steeringAfter, endpoint));
        VehicleMotionCadence.Batch<PhysicsFrame> batch = cadence.drain(tick);
        // An invalid cadence discards everything. An empty batch only waits, leaving credit
        // untouched.
        if (batch.invalid()) { discardNetwork(position, "invalid_packet_cadence"); return battery; }
        if (batch.pairs().isEmpty()) {
            status = "awaiting_packet"; return battery;
        }
        // Any unqualified pair returns this original battery, undoing energy added by earlier
        // pairs in the batch.
        TractionBatteryState original = battery;
        for (VehicleMotionCadence.Pair<PhysicsFrame> pair : batch.pairs()) {
            PhysicsFrame frame = pair.physics();
            VehicleMotionCadence.Step motion = pair.motion();
            Vec3 step = new Vec3(motion.dx(), motion.dy(), motion.dz());
            double horizontal = Math.hypot(step.x, step.z);
            boolean qualified = Double.isFinite(horizontal) && horizontal <= 2.5
                    && Math.abs(step.y) <= 0.25
                    && horizontal <= Math.max(frame.engineBefore(), previousEngineSpeed) * 1.25 + 0.03
                    && step.x * previousStep.x + step.z * previousStep.z >= -1.0e-6;
            if (!qualified) { discardNetwork(position, "unqualified_motion"); return original; }
            if (frame.paid() > 0) {
                state = horizontal > 0.001 ? RegenerativeBraking.fund(state, frame.paid()) : RegenerativeBraking.EMPTY;
                status = horizontal > 0.001 ? "funded" : "stationary"; unconfirmedMotionTicks = 0;
            } else if (frame.mode() != null && frame.lossBefore() > frame.lossAfter() && previousSpeed > horizontal
                    && (horizontal > 0.001 || frame.lossAfter() <= 0.001) && frame.endpoint()) {
                double boundedAfter = frame.lossBefore() * Math.max(
                        frame.lossAfter() / frame.lossBefore(), horizontal / previousSpeed);
                // finish zeroed recovered, so across all pairs of one batch coasting recovers at
                // most 2 and braking at most 8 in total. Example: a first braking pair recovering
                // 5 caps later pairs at 3.
                long cap = frame.mode() == RegenerativeBraking.Mode.COAST ? 2 : 8;
                RegenerativeBraking.Result result = RegenerativeBraking.recover(state,
                        frame.lossBefore(), boundedAfter, frame.mode(), battery.capacity() - battery.stored(),
                        Math.max(0, cap - recovered));
                state = result.after(); recovered += result.recovered();
                if (result.recovered() > 0) battery = battery.receive(result.recovered(), result.recovered()).after();
                status = recovered > 0 ? frame.mode() == RegenerativeBraking.Mode.BRAKE ? "braking" : "coasting" : "fractional";
                unconfirmedMotionTicks = 0;
            } else if (frame.mode() != null && frame.lossBefore() > frame.lossAfter() && horizontal > 0.001
                    && horizontal <= previousSpeed + 0.03 && ++unconfirmedMotionTicks <= 2 && frame.endpoint()) {
                RegenerativeBraking.Result dissipated = RegenerativeBraking.recover(state, frame.lossBefore(),
                        frame.lossAfter(), frame.mode(), Long.MAX_VALUE);
                state = new RegenerativeBraking.State(dissipated.after().creditMicros(), 0L);
                status = "awaiting_motion";
            } else {
                state = RegenerativeBraking.EMPTY; status = "no_recovery";
            }
            // Steering recorded in the frame is dissipated after whichever branch ran.
            if (frame.steering()) state = RegenerativeBraking.dissipate(state, frame.steeringBefore(), frame.steeringAfter());
            if (horizontal <= 0.001 && Math.abs(frame.engineAfter()) <= 0.001) state = RegenerativeBraking.EMPTY;
            // Baselines advance per pair, so each step is checked against the step before it in
            // the same batch.
            previousStep = step; previousSpeed = horizontal; previousEngineSpeed = Math.abs(frame.engineAfter());
        }
        return battery;
    }
}
