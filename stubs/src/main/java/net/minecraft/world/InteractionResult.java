// Stand-in for Minecraft's InteractionResult: the outcome of a use/interaction.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public sealed interface InteractionResult
        permits InteractionResult.Success, InteractionResult.Fail, InteractionResult.Pass,
        InteractionResult.TryEmptyHandInteraction {
    Success SUCCESS = new Success(SwingSource.CLIENT, ItemContext.DEFAULT);
    Success SUCCESS_SERVER = new Success(SwingSource.SERVER, ItemContext.DEFAULT);
    Success CONSUME = new Success(SwingSource.NONE, ItemContext.DEFAULT);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    default boolean consumesAction() {
        return false;
    }

    record Success(SwingSource swingSource, ItemContext itemContext) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }

        public Success heldItemTransformedTo(ItemStack stack) {
            return new Success(swingSource, new ItemContext(true, stack));
        }

        public ItemStack heldItemTransformedTo() {
            return itemContext.heldItemTransformedTo();
        }
    }

    record Fail() implements InteractionResult {}

    record Pass() implements InteractionResult {}

    record TryEmptyHandInteraction() implements InteractionResult {}

    enum SwingSource { NONE, CLIENT, SERVER }

    record ItemContext(boolean wasItemInteraction, ItemStack heldItemTransformedTo) {
        static final ItemContext DEFAULT = new ItemContext(true, null);
    }
}
