/*
 * Collects physics samples and motion steps, each stamped with a tick, in two bounded queues and
 * pairs them first-in first-out when drained. Any out-of-order tick, queue overflow, stale sample
 * or mismatched pair invalidates the cadence. Invalidation empties both queues, makes later
 * appends do nothing and makes every drain return an empty invalid batch until clear is called.
 */
package com.cynovio.powerworks.vehicle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Bounded FIFO pairing of physics samples with motion steps. */
public final class VehicleMotionCadence<T> {
	public static final int MAX_PENDING = 3;
	/**
	 * A queued sample may be at most this many ticks older than the drain tick, and a paired
	 * physics tick and motion tick may differ by at most this much.
	 */
	public static final int MAX_AGE_TICKS = 2;

	private final ArrayDeque<Physics<T>> physics =
			new ArrayDeque<>(MAX_PENDING);
	private final ArrayDeque<Step> motion = new ArrayDeque<>(MAX_PENDING);
	private boolean invalid;
	private boolean sampledPhysics;
	private boolean sampledMotion;
	private boolean drained;
	private long lastPhysicsTick;
	private long lastMotionTick;
	private long lastDrainTick;

	public void appendPhysics(long tick, T token) {
		Objects.requireNonNull(token, "token");
		if (invalid)
			return;
		// Physics ticks must strictly increase, while motion steps may repeat a tick. Both reject
		// ticks earlier than the last drain and a fourth pending entry.
		if (sampledPhysics && tick <= lastPhysicsTick || (drained && tick < lastDrainTick)
				|| physics.size() >= MAX_PENDING) {
			invalidate();
			return;
		}
		physics.addLast(new Physics<>(tick, token));
		sampledPhysics = true;
		lastPhysicsTick = tick;
	}

	public void appendMotion(long tick, double dx, double dy, double dz) {
		if (invalid)
			return;
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)
				|| (sampledMotion && tick < lastMotionTick) || (drained && tick < lastDrainTick)
				|| motion.size() >= MAX_PENDING) {
			invalidate();
			return;
		}
		motion.addLast(new Step(tick, dx, dy, dz));
		sampledMotion = true;
		lastMotionTick = tick;
	}

	/** Pairs queued samples in order; a stale or out-of-order sample invalidates the cadence. */
	public Batch<T> drain(long tick) {
		if (invalid)
			return new Batch<>(true, List.of());
		// Only the oldest sample in each queue is age-checked, since later ones are newer. With a
		// physics sample at tick 10, a drain at tick 12 passes and a drain at tick 13 invalidates.
		if (drained && tick < lastDrainTick || sampledPhysics && tick < lastPhysicsTick
				|| sampledMotion && tick < lastMotionTick
				|| !physics.isEmpty() && !withinAge(tick, physics.getFirst().tick())
				|| !motion.isEmpty() && !withinAge(tick, motion.getFirst().tick())) {
			invalidate();
			return new Batch<>(true, List.of());
		}
		drained = true;
		lastDrainTick = tick;
		ArrayList<Pair<T>> pairs = new ArrayList<>(Math.min(physics.size(), motion.size()));
		// Pairing stops when either queue empties. Unmatched samples stay queued for the next
		// drain and face its age check.
		while (!physics.isEmpty() && !motion.isEmpty()) {
			Physics<T> nextPhysics = physics.removeFirst();
			Step nextMotion = motion.removeFirst();
			if (!withinDistance(nextPhysics.tick(), nextMotion.tick())) {
				// One mismatched pair also discards the pairs already built.
				invalidate();
				return new Batch<>(true, List.of());
			}
			pairs.add(new Pair<>(nextPhysics.tick(), nextPhysics.token(), nextMotion));
		}
		return new Batch<>(false, pairs);
	}

	public void clear() {
		physics.clear();
		motion.clear();
		invalid = false;
		drained = false;
		sampledMotion = false;
		sampledPhysics = false;
		// clear is the only way out of the invalid state. It also forgets all tick history, so the
		// next sample is accepted whatever its tick.
		lastDrainTick = 0L;
		lastMotionTick = 0L;
		lastPhysicsTick = 0L;
	}

	private void invalidate() {
		physics.clear();
		motion.clear();
		invalid = true;
	}

	private static boolean withinAge(long current, long sample) {
		return sample <= current && withinDistance(sample, current);
	}

	private static boolean withinDistance(long first, long second) {
		long earlier = Math.min(first, second);
		long later = Math.max(first, second);
		// The first test avoids overflow. When earlier is within 2 of Long.MAX_VALUE, adding
		// MAX_AGE_TICKS would wrap, so such ticks count as close.
		return earlier > Long.MAX_VALUE - MAX_AGE_TICKS || later <= earlier + MAX_AGE_TICKS;
	}

	private record Physics<T>(long tick, T token) {
	}

	public record Step(long tick, double dx, double dy, double dz) {
	}

	public record Pair<T>(long physicsTick, T physics, Step motion) {
		public Pair {
			Objects.requireNonNull(physics, "physics");
			Objects.requireNonNull(motion, "motion");
		}
	}

	public record Batch<T>(boolean invalid, List<Pair<T>> pairs) {
		public Batch {
			pairs = List.copyOf(pairs);
			if (pairs.size() > MAX_PENDING || (invalid && !pairs.isEmpty()))
				throw new IllegalArgumentException(
						"A batch must be bounded and invalid batches empty");
		}
	}
}
