/*
 * Tracks electric furnace recipe progress on top of ProcessingWork and adds the recipe duration in
 * ticks, so a change of duration drops earlier progress. restore rebuilds a state from saved
 * values, and reconcile fits a state to the current input recipe and duration. advancePaid
 * reconciles first and then moves one tick only when exactly ENERGY_PER_TICK was paid. The State
 * constructor requires a positive duration and progress strictly below it.
 */
package com.cynovio.powerworks.industry;

import java.util.Objects;

public final class ElectricFurnaceWork {
    public static final long ENERGY_PER_TICK = 20L;
    public static final int DEFAULT_WORK_TICKS = 200;

    /**
     * Starting state: no progress, with the default 200-tick duration.
     */
    public static final State EMPTY = new State(new ProcessingWork.State("", 0), DEFAULT_WORK_TICKS);

    private ElectricFurnaceWork() {
    }

    public record State(ProcessingWork.State work, int workTicks) {

        public State {
            Objects.requireNonNull(work, "work");
            requireDuration(workTicks);
            // Progress equal to the duration would be a finished recipe, so it cannot be stored; a
            // 200-tick recipe allows progress 0 to 199.
            if (work.progress() >= workTicks) {
                throw new IllegalArgumentException("Furnace work exceeds recipe duration");
            }
        }

        public String recipe() {
            return work.recipe();
        }

        public int progress() {
            return work.progress();
        }
    }

    public record Step(State state, boolean completed) {
    }

    public static State restore(
            String savedRecipe,
            int savedProgress,
            int savedDuration,
            String inputRecipe,
            int currentDuration
    ) {
        Objects.requireNonNull(savedRecipe, "savedRecipe");
        Objects.requireNonNull(inputRecipe, "inputRecipe");
        requireDuration(currentDuration);
        // Saved progress survives only if the recipe, the duration and the range all match; for
        // example, 150 saved against 200 ticks, restored with a current duration of 100, starts at
        // 0.
        boolean matching = !inputRecipe.isEmpty()
                && inputRecipe.equals(savedRecipe)
                && savedDuration == currentDuration
                && savedProgress >= 0
                && savedProgress < currentDuration;
        return new State(
                ProcessingWork.restore(savedRecipe, matching ? savedProgress : 0, inputRecipe, currentDuration),
                currentDuration
        );
    }

    public static State reconcile(State state, String inputRecipe, int currentDuration) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(inputRecipe, "inputRecipe");
        requireDuration(currentDuration);

        // A changed duration throws away all progress and starts the input recipe at 0, without
        // consulting ProcessingWork.
        if (state.workTicks() != currentDuration) {
            return new State(new ProcessingWork.State(inputRecipe, 0), currentDuration);
        }

        ProcessingWork.State work = ProcessingWork.reconcile(state.work(), inputRecipe, currentDuration);

        // The same instance is returned when nothing changed, so callers can tell by identity
        // whether reconciling altered anything.
        return work == state.work() ? state : new State(work, currentDuration);
    }

    public static Step advancePaid(
            State state,
            String inputRecipe,
            int currentDuration,
            boolean outputSpace,
            long paidEnergy
    ) {

        if (paidEnergy != 0L && paidEnergy != ENERGY_PER_TICK) {
            throw new IllegalArgumentException("A furnace tick requires exactly 20 E");
        }

        State current = reconcile(state, inputRecipe, currentDuration);

        // A zero payment only reconciles and never completes a recipe.
        if (paidEnergy == 0L) {
            return new Step(current, false);
        }
        // These checks use the state as passed in, not the reconciled one, so a payment that
        // arrives after a recipe or duration change throws instead of paying for reset work.
        if (inputRecipe.isEmpty()
                || !outputSpace
                || !state.recipe().equals(inputRecipe)
                || state.workTicks() != currentDuration) {
            throw new IllegalStateException("Furnace assignment changed before paid work");
        }

        ProcessingWork.Step step = ProcessingWork.advance(current.work(), inputRecipe, currentDuration, true, true);

        return new Step(new State(step.state(), currentDuration), step.completed());
    }

    private static void requireDuration(int duration) {
        if (duration <= 0) {
            throw new IllegalArgumentException("Positive furnace recipe duration required");
        }
    }
}
