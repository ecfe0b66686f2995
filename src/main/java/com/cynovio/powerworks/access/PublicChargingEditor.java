/*
 * Holds the last settings the server confirmed for one network and a text draft of their three
 * limit fields. accept must run before the draft can be read, edited or submitted, and submit
 * turns the draft into the settings to send back.
 */
package com.cynovio.powerworks.access;

import java.util.Objects;
import java.util.UUID;

/** Authoritative controller for the shared enablement and remembered-allocation editor. */
public final class PublicChargingEditor {
    public record Draft(String totalInput, String perOwnerInput, String reservePercent) {
        public Draft {
            Objects.requireNonNull(totalInput);
            Objects.requireNonNull(perOwnerInput);
            Objects.requireNonNull(reservePercent);
        }

        public PublicChargingPolicy parse() {
            return PublicChargingInputs.parse(totalInput, perOwnerInput, reservePercent);
        }
    }

    private UUID network;
    private PublicChargingSettings confirmed;
    private Draft draft;

    public boolean accept(UUID network, PublicChargingSettings settings) {
        Objects.requireNonNull(settings);
        // True on the first confirmation, on a switch of network, or when settings differ; only
        // then is the draft reset, so unsaved edits survive a repeat of the same confirmation.
        boolean changed = confirmed == null || !Objects.equals(this.network, network) || !confirmed.equals(settings);
        this.network = network;
        confirmed = settings;
        if (changed) {
            PublicChargingPolicy policy = settings.remembered();
            draft = new Draft(Long.toString(policy.totalInput()),
                    Long.toString(policy.perOwnerInput()),
                    Integer.toString(policy.reservePercent()));
        }
        return changed;
    }

    public Draft draft() {
        requireConfirmed();
        return draft;
    }

    public void draft(String totalInput, String perOwnerInput, String reservePercent) {
        requireConfirmed();
        draft = new Draft(totalInput, perOwnerInput, reservePercent);
    }

    /** Builds the per-network request; disabling preserves the last confirmed remembered policy. */
    public PublicChargingSettings submit(boolean enabled) {
        requireConfirmed();
        // Enabling parses the draft and may throw ValidationException; disabling never parses it,
        // so bad text cannot block turning charging off.
        return new PublicChargingSettings(enabled, enabled ? draft.parse() : confirmed.remembered());
    }

    private void requireConfirmed() {
        if (confirmed == null) throw new IllegalStateException("Server-confirmed charging settings required");
    }
}
