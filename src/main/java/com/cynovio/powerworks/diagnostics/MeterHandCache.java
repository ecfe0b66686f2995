/*
 * Tracks, on the client, which target the held meter points at and the latest server answer for
 * it, tied together by a random request token. select issues a new token and a LOADING state when
 * the target changes. requestDue limits outgoing requests to one per five ticks, and receive
 * accepts only answers that carry the current token. view turns the stored state into a View and
 * downgrades an old reading to STALE, while disconnect clears every field.
 */
package com.cynovio.powerworks.diagnostics;

import java.util.Objects;
import java.util.UUID;

/** Pure, tick-bounded client stash for the held meter's live target. */
public final class MeterHandCache {
    public static final long REQUEST_INTERVAL = 5L;
    public static final long READING_LIFETIME = 15L;

    public enum State { BLANK, LOADING, READING, DENIED, UNAVAILABLE, STALE }
    public record View(State state, MeterDiagnosticsSnapshot snapshot) {
        public View {
            Objects.requireNonNull(state);
            if (state != State.READING && snapshot != null) {
                throw new IllegalArgumentException("Only a live reading can expose numbers");
            }
            if (state == State.READING && snapshot == null) {
                throw new IllegalArgumentException("A reading requires its server snapshot");
            }
        }
    }

    /**
     * Compared with Objects.equals in select, so repeated selection of an equal target keeps the
     * current token and state.
     */
    private Object target;
    private UUID request;
    private State state = State.BLANK;
    private MeterDiagnosticsSnapshot snapshot;
    private long receivedAt = -1L;
    private long lastRequest = -1L;

    public void select(Object next) {
        if (Objects.equals(target, next)) return;
        target = next;
        // A new token per target makes late replies for the previous target fail the token check
        // in receive. lastRequest is deliberately left as is, so the request throttle carries
        // over.
        request = next == null ? null : UUID.randomUUID();
        state = next == null ? State.BLANK : State.LOADING;
        snapshot = null;
        receivedAt = -1L;
    }

    public UUID request() { return request; }

    public boolean requestDue(long now) {
        if (target == null || now < 0) return false;
        // A tick that goes backwards counts as due, so the throttle cannot stall. With the last
        // request at tick 10, tick 14 returns false and tick 15 returns true.
        if (lastRequest < 0 || now < lastRequest || now - lastRequest >= REQUEST_INTERVAL) {
            lastRequest = now;
            return true;
        }
        return false;
    }

    public boolean receive(UUID token, State next, MeterDiagnosticsSnapshot value, long now) {
        if (target == null || !Objects.equals(request, token) || now < 0
                || next != State.READING && next != State.DENIED && next != State.UNAVAILABLE) return false;
        if (next == State.READING) {
            if (value == null) return false;
            // A reply with an older server tick than the stored snapshot is dropped, so
            // out-of-order replies cannot replace newer data.
            if (snapshot != null && value.serverTick() < snapshot.serverTick()) return false;
            // A reply that is already stale on arrival is accepted, but it is recorded as STALE
            // without numbers.
            if (!MeterDiagnosticsSnapshot.isFresh(value.serverTick(), value.sampleTick())) {
                state = State.STALE;
                snapshot = null;
                receivedAt = now;
                return true;
            }
        } else if (value != null) {
            return false;
        }
        state = next;
        snapshot = value;
        receivedAt = now;
        return true;
    }

    public View view(long now) {
        // A reading expires 15 ticks after receipt: received at 100, it is still READING at 115
        // and STALE at 116. A clock behind receivedAt also reads as STALE.
        if (state == State.READING && (now < receivedAt || now - receivedAt > READING_LIFETIME)) {
            return new View(State.STALE, null);
        }
        return new View(state, state == State.READING ? snapshot : null);
    }

    public void disconnect() {
        target = null;
        request = null;
        state = State.BLANK;
        snapshot = null;
        receivedAt = -1L;
        lastRequest = -1L;
    }
}
