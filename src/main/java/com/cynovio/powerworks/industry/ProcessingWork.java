package com.cynovio.powerworks.industry;

import java.util.Objects;

/**
 * Transition contract for recipe progress: one input completes each time progress reaches the recipe duration.
 *
 * <p>Changing the recipe identity discards progress, so restored or stale progress cannot transfer to another input.</p>
 */
public final class ProcessingWork {
    private ProcessingWork() {}

    public record State(String recipe, int progress) {
        public State {
            Objects.requireNonNull(recipe, "recipe");
            // An empty recipe means no input and may carry no progress; negative progress is never
            // allowed.
            if (progress < 0 || recipe.isEmpty() && progress != 0) throw new IllegalArgumentException("Invalid recipe work");
        }
    }

    /** Progress is kept only when the saved recipe equals the current input; it is clamped below the duration. */
    public static State restore(String savedRecipe, int savedProgress, String inputRecipe, int duration) {
        validateDuration(duration);
        Objects.requireNonNull(savedRecipe, "savedRecipe"); Objects.requireNonNull(inputRecipe, "inputRecipe");
        // Progress survives only for a matching non-empty recipe, clamped to duration - 1 so the
        // state passes validate. For example, duration 100 with saved progress 250 restores as 99
        // and completes on the next powered step.
        int progress = !inputRecipe.isEmpty() && inputRecipe.equals(savedRecipe) ? Math.clamp(savedProgress, 0, duration - 1) : 0;
        return new State(inputRecipe, progress);
    }

    /** Only a change of recipe resets progress; the power state plays no part here. */
    public static State reconcile(State state, String inputRecipe, int duration) {
        validate(state, duration); Objects.requireNonNull(inputRecipe, "inputRecipe");
        return state.recipe().equals(inputRecipe) ? state : new State(inputRecipe, 0);
    }

    /** Without power or output space, work pauses and keeps its progress. */
    public record Step(State state, boolean completed) {}

    public static Step advance(State state, String inputRecipe, int duration, boolean outputSpace, boolean powered) {
        State current = reconcile(state, inputRecipe, duration);
        // Pausing still returns the reconciled state, so a recipe change resets progress even
        // without power or output space.
        if (current.recipe().isEmpty() || !outputSpace || !powered) return new Step(current, false);
        // Completion happens on the step taken at duration - 1. With duration 3, progress goes 0,
        // 1, 2, then completes, so each input takes three powered steps.
        if (current.progress() == duration - 1) return new Step(new State(current.recipe(), 0), true);
        return new Step(new State(current.recipe(), current.progress() + 1), false);
    }

    private static void validate(State state, int duration) {
        Objects.requireNonNull(state, "state"); validateDuration(duration);
        // Rejects progress that a shorter duration no longer allows, instead of clamping it.
        if (state.progress() >= duration) throw new IllegalArgumentException("Work already exceeds recipe duration");
    }

    private static void validateDuration(int duration) { if (duration <= 0) throw new IllegalArgumentException("Positive recipe duration required"); }
}
