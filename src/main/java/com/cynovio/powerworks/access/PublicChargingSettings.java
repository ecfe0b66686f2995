package com.cynovio.powerworks.access;

import java.util.Objects;

/**
 * Owner-authored service state paired with its persistent user-facing limits.
 *
 * <p>A disabled service has a runtime admission limit of zero while preserving the positive limits
 * that apply again once the service is enabled.
 */
public record PublicChargingSettings(boolean enabled, PublicChargingPolicy remembered) {
    /**
     * Default is disabled, so the effective policy has zero input limits, while the remembered
     * caps 30 total and 15 per owner, with reserve 25, wait for enabling.
     */
    public static final PublicChargingSettings DEFAULT =
            new PublicChargingSettings(false, new PublicChargingPolicy(30, 15, 25));

    public PublicChargingSettings {
        Objects.requireNonNull(remembered, "remembered");
        // Remembered limits must themselves report enabled, so a zero runtime policy can never
        // become the limits restored on enabling.
        if (!remembered.enabled()) {
            throw new IllegalArgumentException("Positive remembered limits required");
        }
    }

    public PublicChargingPolicy effectivePolicy() {
        // Disabling zeroes both input limits but keeps the remembered reserve percent.
        return enabled ? remembered
                : new PublicChargingPolicy(0, 0, remembered.reservePercent());
    }

    /** Converts a bare policy without deriving durable limits from a zero runtime value. */
    public static PublicChargingSettings legacy(PublicChargingPolicy policy) {
        Objects.requireNonNull(policy, "policy");
        // A disabled bare policy carries only its reserve; its zero limits are replaced by the
        // default 30 and 15.
        return policy.enabled() ? new PublicChargingSettings(true, policy)
                : new PublicChargingSettings(false,
                        new PublicChargingPolicy(30, 15, policy.reservePercent()));
    }
}
