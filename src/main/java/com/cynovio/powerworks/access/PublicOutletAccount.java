/*
 * Tracks the energy buffered for one bound customer of an outlet, with a revision that moves on
 * every rebinding and settlement. A caller takes a Quote holding the current snapshot and exact
 * limits, checks intended amounts with validate, then applies them with settle. Any state change
 * in between makes the quote fail, because the snapshot no longer matches.
 */
package com.cynovio.powerworks.access;

import java.util.Objects;

/**
 * Immediate-use public energy that remains associated with the customer committed at payment
 * selection.
 */
public final class PublicOutletAccount {
    /**
     * Most energy moved in or out by one settlement.
     */
    public static final long TRANSFER = 32;
    public static final long CAPACITY = 64;

    public record Snapshot(long revision, NetworkBinding recipient, long stored) {
        public Snapshot {
            // An unbound account may hold nothing.
            if (revision < 0 || stored < 0 || stored > CAPACITY
                    || (recipient == null && stored != 0)) {
                throw new IllegalArgumentException("Invalid outlet account");
            }
        }
    }

    /** Exact debit limits and originally selected owner for one payment attempt. */
    public record Quote(long tick, Snapshot before, long inputLimit, long outputLimit) {
        public Quote {
            // Limits match quote(): with 50 stored, input may be at most 14 and output at most 32.
            if (tick < 0 || before == null || inputLimit < 0
                    || inputLimit > Math.min(TRANSFER, CAPACITY - before.stored())
                    || outputLimit < 0 || outputLimit > Math.min(TRANSFER, before.stored())
                    || (before.recipient() == null && (inputLimit != 0 || outputLimit != 0))) {
                throw new IllegalArgumentException("Invalid outlet quote");
            }
        }
    }

    private Snapshot state;

    public PublicOutletAccount() {
        this(new Snapshot(0, null, 0));
    }

    public PublicOutletAccount(Snapshot restored) {
        state = Objects.requireNonNull(restored);
    }

    public Snapshot snapshot() {
        return state;
    }

    public void connect(NetworkBinding recipient) {
        if (Objects.equals(recipient, state.recipient())) {
            return;
        }
        // Rebinding discards any stored energy and advances the revision, which invalidates
        // outstanding quotes.
        state = new Snapshot(Math.incrementExact(state.revision()), recipient, 0);
    }

    public Quote quote(long tick, boolean active) {
        // An inactive or unbound outlet gets a quote with zero limits.
        boolean available = active && state.recipient() != null;
        return new Quote(tick, state,
                available ? Math.min(TRANSFER, CAPACITY - state.stored()) : 0,
                available ? Math.min(TRANSFER, state.stored()) : 0);
    }

    public void validate(Quote quote, long input, long output) {
        // Record equality covers revision, recipient and stored, so any settlement or reconnection
        // since the quote rejects it.
        if (!state.equals(quote.before())) {
            throw new SecurityException("Outlet selection changed before payment");
        }
        if (input < 0 || input > quote.inputLimit() || output < 0
                || output > quote.outputLimit()) {
            throw new IllegalArgumentException("Unfunded outlet transfer");
        }
        // Guarantees settle can add one to the revision without overflow.
        if (state.revision() == Long.MAX_VALUE) {
            throw new IllegalStateException("Outlet revision exhausted");
        }
    }

    public void settle(Quote quote, long input, long output) {
        validate(quote, input, output);
        // The quote limits keep the result within 0 and CAPACITY: 50 stored, 20 out and 14 in
        // leaves 44.
        state = new Snapshot(state.revision() + 1,
                state.recipient(), state.stored() - output + input);
    }
}
