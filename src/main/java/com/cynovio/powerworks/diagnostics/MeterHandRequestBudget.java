/*
 * Rate-limits meter sample requests per actor UUID. acquire stores the connection object and tick
 * of each accepted request and refuses another request from that same connection within INTERVAL
 * ticks. disconnect and clear drop entries so the map stays within limit. Every method
 * synchronizes on the instance.
 */
package com.cynovio.powerworks.diagnostics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Protocol-flood mitigation for live meter sampling. */
public final class MeterHandRequestBudget {
	public static final int MAX_ACTORS = 4_096;
	public static final long INTERVAL = 5L;

	private record Entry(Object connection, long tick) {}
	private final Map<UUID, Entry> entries = new HashMap<>();
	private final int limit;

	public MeterHandRequestBudget() { this(MAX_ACTORS); }
	public MeterHandRequestBudget(int limit) {
		if (limit < 1 || limit > MAX_ACTORS) throw new IllegalArgumentException("Invalid meter budget limit");
		this.limit = limit;
	}

	public synchronized boolean acquire(UUID actor, Object connection, long tick) {
		if (actor == null || connection == null || tick < 0L) return false;
		Entry previous = entries.get(actor);
		// Connections are compared by identity, so a new connection object for the actor skips the
		// interval and replaces the entry. A tick below the stored one (stored 10, new 3) is
		// refused rather than treated as elapsed; stored 10 with new 14 is refused and new 15
		// passes.
		if (previous != null && previous.connection() == connection
			&& (tick < previous.tick() || tick - previous.tick() < INTERVAL)) return false;
		// Only actors without an entry count against limit; a known actor may always refresh its
		// entry.
		if (previous == null && entries.size() >= limit) return false;
		entries.put(actor, new Entry(connection, tick));
		return true;
	}
	public synchronized void disconnect(UUID actor, Object connection) {
		Entry previous = entries.get(actor);
		if (previous != null && previous.connection() == connection) entries.remove(actor);
	}
	public synchronized void clear() { entries.clear(); }
	public synchronized int size() { return entries.size(); }
}
