/*
 * Converts energy from a store of one tier into a store of the other at a fixed efficiency in
 * permille, using only integer arithmetic, and caps the input drawn in each tick. A new tick id
 * resets the budget. Then, with both stores locked, it simulates extraction, converts that to
 * output, simulates delivery, and back-computes the smallest input that yields what was actually
 * delivered. The per-tick counter is instance state guarded by the service's monitor, so tick ids
 * must not decrease across calls.
 */
package com.cynovio.powerworks.energy;

import java.util.Objects;

/** Integer-only deterministic voltage conversion between different tiers. */
public final class TransformerService {

    /**
     * Rejects any result that creates energy or whose loss is not exactly input minus output.
     */
    public record TransferResult(long inputConsumed, long outputDelivered, long energyLost) {
        public TransferResult {
            if (inputConsumed < 0
                    || outputDelivered < 0
                    || outputDelivered > inputConsumed
                    || energyLost != inputConsumed - outputDelivered) {
                throw new IllegalArgumentException(
                        "Transfer energy accounting must balance");
            }
        }
    }

    private static final TransferResult EMPTY = new TransferResult(0, 0, 0);

    private final VoltageTier inputTier;
    private final VoltageTier outputTier;
    private final int efficiencyPermille;
    private final long maxInputPerTick;

    /**
     * Separates the first call from later ones, so tick id 0 can start a fresh budget like any
     * other id.
     */
    private boolean hasTick;
    private long currentTick;
    private long inputConsumedThisTick;

    public TransformerService(
            VoltageTier inputTier,
            VoltageTier outputTier,
            int efficiencyPermille,
            long maxInputPerTick) {
        this.inputTier = Objects.requireNonNull(inputTier, "inputTier");
        this.outputTier = Objects.requireNonNull(outputTier, "outputTier");
        if (inputTier == outputTier) {
            throw new IllegalArgumentException(
                    "A transformer must connect different voltage tiers");
        }
        if (efficiencyPermille < 1 || efficiencyPermille > 1000) {
            throw new IllegalArgumentException(
                    "Efficiency must be between 1 and 1000 permille");
        }
        if (maxInputPerTick < 0) {
            throw new IllegalArgumentException(
                    "The per-tick input limit must be nonnegative");
        }
        this.efficiencyPermille = efficiencyPermille;
        this.maxInputPerTick = maxInputPerTick;
    }

    public synchronized TransferResult transfer(
            EnergyStore source,
            EnergyStore destination,
            long requestedInput,
            long tickId) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(destination, "destination");
        // An equal tick id reuses the current budget, and a smaller one throws.
        if (tickId < 0 || hasTick && tickId < currentTick) {
            throw new IllegalArgumentException("Tick IDs must be nonnegative and monotonic");
        }
        if (!hasTick || tickId != currentTick) {
            currentTick = tickId;
            hasTick = true;
            inputConsumedThisTick = 0;
        }
        if (source == destination
                || source.tier() != inputTier
                || destination.tier() != outputTier
                || requestedInput <= 0) {
            return EMPTY;
        }
        return EnergyTransfer.withLockedStores(
                source,
                destination,
                () -> {
                    long inputBudget = Math.min(
                            requestedInput,
                            maxInputPerTick - inputConsumedThisTick);
                    long availableInput = source.extract(inputBudget, true);
                    long possibleOutput = outputForInput(availableInput);
                    long delivered = destination.receive(possibleOutput, true);
                    // Nothing moves when the destination is full or the output rounds down to
                    // zero; for example, an input of 1 at 900 permille gives 0.
                    if (delivered == 0) {
                        return EMPTY;
                    }
                    // Example at 900 permille: an input of 64 gives 57 output, and 57 output needs
                    // ceil(57000 / 900) = 64 input, so 7 is lost.
                    long consumed = inputForOutput(delivered);
                    source.extract(consumed, false);
                    destination.receive(delivered, false);
                    inputConsumedThisTick += consumed;
                    return new TransferResult(consumed, delivered, consumed - delivered);
                });
    }

    public VoltageTier inputTier() {
        return inputTier;
    }

    public VoltageTier outputTier() {
        return outputTier;
    }

    public int efficiencyPermille() {
        return efficiencyPermille;
    }

    public long maxInputPerTick() {
        return maxInputPerTick;
    }

    private long outputForInput(long input) {
        // Splitting the input at 1000 keeps the product small so large inputs do not overflow. The
        // result rounds down: 1500 at 900 gives 900 + 450 = 1350.
        return input / 1000L * efficiencyPermille
                + (input % 1000L) * efficiencyPermille / 1000L;
    }

    private long inputForOutput(long output) {
        long whole = output / efficiencyPermille * 1000L;
        long remainder = output % efficiencyPermille * 1000L;
        // Rounds up, so the consumed input always covers the delivered output yet never exceeds
        // the input that produced it: 1350 at 900 gives 1000 + 500 = 1500.
        return whole + (remainder + efficiencyPermille - 1) / efficiencyPermille;
    }
}
