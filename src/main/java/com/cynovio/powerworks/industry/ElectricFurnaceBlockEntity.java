/*
 * Smelts the item in slot 0 into slot 1 with the server's smelting recipes, and pays for each tick
 * of progress with energy drawn through a power-network protocol. Each server tick, serverTick
 * matches the stored work against the current input and picks a status. The network then runs
 * prepareDemand, which snapshots recipe, slots, block state and chunk, then tryReserveWork and
 * validateEnergyReceived, then commitPaidWork, onEnergyReceived and publishPaidWork. workRevision
 * goes up on every inventory, block-state, load or removal change, so any step built from an older
 * snapshot is rejected. Finished smelts are counted in recipesUsed, and that count is turned into
 * experience when a player collects or the block is removed.
 */
package com.cynovio.powerworks.industry;

import com.mojang.serialization.Codec;
import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.access.NetworkAccessService;
import com.cynovio.powerworks.access.NetworkPermission;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.network.PowerNetworkController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class ElectricFurnaceBlockEntity extends PowerNodeBlockEntity implements WorldlyContainer, MenuProvider, PaidWorkConsumer {
    /**
     * Energy requested for one tick of progress; validateDispatch accepts a payment only if it is
     * 0 or exactly this amount.
     */
    public static final long DEMAND = 20L;
    /**
     * Number of ints exposed through menuData, for indices 0 to 7.
     */
    public static final int DATA_COUNT = 8;

    /**
     * The ordinal is sent to the menu at data index 4, so reordering constants changes what the
     * screen receives; the key builds the translation key and is saved as LastFurnaceStatus.
     */
    public enum Status {
        IDLE("idle"), RUNNING("running"), NO_POWER("no_power"), OUTPUT_BLOCKED("output_blocked"),
        DISABLED("disabled"), NETWORK_LIMIT("network_limit"), INVALID_RECIPE("invalid_recipe");
        private final String key;
        Status(String key) { this.key = key; }
        public String key() { return key; }
    }

    /**
     * A resolved smelting recipe; recipeFor only builds one with a positive duration, a non-empty
     * result that fits a stack, and finite non-negative experience.
     */
    private record RecipePlan(RecipeHolder<SmeltingRecipe> holder, String id, int duration, ItemStack result, float experience) { }
    /**
     * Work fields read at load and held until reconcileWork can check them against a live recipe;
     * saveAdditional writes version 1.
     */
    private record SavedWork(int version, String recipe, int progress, int duration, ItemStack input, ItemStack result, float experience) { }
    /**
     * Precomputed result of one paid tick, built by validateEnergyReceived and applied by
     * commitPaidWork; tick, revision and chunk let later checks detect that the snapshot went
     * stale.
     */
    private record PaidStep(long tick, long revision, long consumed, ElectricFurnaceWork.State after,
            ItemStack inputAfter, ItemStack outputAfter, Map<ResourceKey<Recipe<?>>, Integer> historyAfter,
            boolean completed, boolean powered, LevelChunk chunk) { }

    /**
     * Slot 0 is the input and slot 1 the output.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(2, ItemStack.EMPTY);
    private ElectricFurnaceWork.State work = ElectricFurnaceWork.EMPTY;
    /**
     * The input (count 1), result and experience the current work was started for; if any of them
     * no longer matches the recipe, progress restarts at zero.
     */
    private ItemStack boundInput = ItemStack.EMPTY;
    private ItemStack boundResult = ItemStack.EMPTY;
    private float boundExperience;
    private ElectricFurnaceBlockEntity.SavedWork pendingSavedWork;
    /**
     * Number of completions per recipe id, emptied by popExperience.
     */
    private Map<ResourceKey<Recipe<?>>, Integer> recipesUsed = new HashMap<>();
    private Status status = Status.IDLE;
    /**
     * Bumped by every change that could invalidate a prepared snapshot; preparedRevision must
     * still equal it when the step is validated and committed.
     */
    private long workRevision;
    /**
     * Game time of the last prepareDemand, or -1 after load, removal or a network stop, which
     * makes validateDispatch fail.
     */
    private long preparedTick = -1;
    private long preparedRevision = -1;
    /**
     * Set to the tick of a commit, so a second payment in the same tick is refused.
     */
    private long paidTick = -1;
    private long paidAmount = -1;
    private long reportedTick = -1;
    /**
     * Tick of the last powered commit; serverTick keeps the furnace shown as running while this is
     * the current or previous tick.
     */
    private long lastPoweredTick = -1;
    private long lastDemand;
    private long lastConsumed;
    /**
     * Snapshot taken by prepareDemand and compared again before paying and committing.
     */
    private RecipePlan preparedRecipe;
    private ItemStack preparedInput = ItemStack.EMPTY;
    private ItemStack preparedOutput = ItemStack.EMPTY;
    private BlockState preparedBlockState;
    private LevelChunk preparedChunk;
    private Status preparedStatus = Status.IDLE;
    private ElectricFurnaceBlockEntity.PaidStep validated;
    /**
     * Set by commitPaidWork and consumed by publishPaidWork; prepareDemand refuses to start while
     * a commit is still unpublished.
     */
    private boolean publicationPending, pendingRunning;

    public ElectricFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(Powerworks.ELECTRIC_FURNACE_ENTITY, pos, state);
    }

    public int getWorkProgress() { return work.progress(); }
    public int getWorkDuration() { return work.workTicks(); }
    public int workDuration() { return getWorkDuration(); }
    public String workRecipe() { return work.recipe(); }
    public ElectricFurnaceBlockEntity.Status status() { return status; }
    public boolean enabled() { return getBlockState().getValue(ElectricFurnaceBlock.ENABLED); }
    public boolean isRunning() { return getBlockState().getValue(ElectricFurnaceBlock.RUNNING); }
    public Direction facing() { return getBlockState().getValue(ElectricFurnaceBlock.FACING); }
    public long lastDemand() { return lastDemand; }
    public long lastConsumed() { return lastConsumed; }

    /**
     * Returns null on the client or for an empty input. The lookup uses a copy, so assembling the
     * result cannot change the slot.
     */
    private ElectricFurnaceBlockEntity.RecipePlan recipeFor(ItemStack input) {
        if (input.isEmpty() || !(level instanceof ServerLevel server)) return null;
        SingleRecipeInput recipeInput = new SingleRecipeInput(input.copy());
        RecipeHolder<SmeltingRecipe> holder = server.getServer().getRecipeManager()
                .getRecipeFor(RecipeType.SMELTING, recipeInput, server).orElse(null);
        if (holder == null) return null;
        SmeltingRecipe recipe = holder.value();
        ItemStack result = recipe.assemble(recipeInput);
        int duration = recipe.cookingTime();
        float experience = recipe.experience();
        // A recipe whose result would not fit a single stack here, or whose cook time or
        // experience is unusable, is treated as no recipe.
        if (duration <= 0 || result.isEmpty() || result.getCount() > getMaxStackSize(result)
                || !Float.isFinite(experience) || experience < 0F) return null;
        // This id string is what work.recipe() is compared against.
        return new RecipePlan(holder, holder.id().identifier().toString(), duration, result.copy(), experience);
    }
    /**
     * Used by canPlaceItem, so only items that can be smelted go into the input slot.
     */
    public boolean hasSmeltingRecipe(ItemStack stack) { return recipeFor(stack) != null; }
    /**
     * The long cast keeps the sum from overflowing. Example: output 60 of an item with max 64 and
     * a result of 1 gives 61, which fits; an output of 64 gives 65 and is blocked.
     */
    private boolean hasOutputSpace(ElectricFurnaceBlockEntity.RecipePlan recipe, ItemStack output) {
        if (recipe == null) return false;
        int resultCount = recipe.result.getCount();
        return output.isEmpty() ? resultCount <= getMaxStackSize(recipe.result)
                : ItemStack.isSameItemSameComponents(recipe.result, output)
                && (long) output.getCount() + resultCount <= getMaxStackSize(output);
    }

    /**
     * True only when the current work was started for this id, cook time, input item (count
     * ignored), result and experience. floatToIntBits compares bit patterns, so NaN matches NaN.
     */
    private boolean boundTo(ElectricFurnaceBlockEntity.RecipePlan recipe, ItemStack input) {
        return recipe != null && work.recipe().equals(recipe.id) && work.workTicks() == recipe.duration
                && ItemStack.isSameItemSameComponents(boundInput, input)
                && ItemStack.matches(boundResult, recipe.result)
                && Float.floatToIntBits(boundExperience) == Float.floatToIntBits(recipe.experience);
    }

    private void bind(ElectricFurnaceBlockEntity.RecipePlan recipe) {
        // Stores a one-item copy of slot 0, so a change in stack size alone never rebinds.
        boundInput = recipe == null ? ItemStack.EMPTY : items.get(0).copyWithCount(1);
        boundResult = recipe == null ? ItemStack.EMPTY : recipe.result.copy();
        boundExperience = recipe == null ? 0F : recipe.experience;
    }

    /**
     * Brings work in line with the current input and returns whether anything changed, so callers
     * can bump the revision. A pending load is resolved first. Otherwise a changed binding
     * restarts progress, and an unchanged one lets ElectricFurnaceWork.reconcile adjust the state.
     */
    private boolean reconcileWork() {
        if (!(level instanceof ServerLevel)) return false;
        ElectricFurnaceBlockEntity.RecipePlan recipe = recipeFor(items.get(0));
        // With no recipe the work is keyed by an empty id and the default duration.
        String id = recipe == null ? "" : recipe.id;
        int duration = recipe == null ? ElectricFurnaceWork.DEFAULT_WORK_TICKS : recipe.duration;
        ElectricFurnaceWork.State before = work;
        boolean hadSavedWork = pendingSavedWork != null, changedBinding;
        // With no recipe, any leftover bound data counts as a change, so removing the input clears
        // the work on the next call.
        if (recipe == null) {
            changedBinding = !boundInput.isEmpty() || !boundResult.isEmpty()
                    || !work.recipe().isEmpty() || boundExperience != 0F;
        } else changedBinding = !boundTo(recipe, items.get(0));
        // Saved work is used at most once and cleared before restore, so a failing restore does
        // not leave it behind.
        if (pendingSavedWork != null) {
            ElectricFurnaceBlockEntity.SavedWork saved = pendingSavedWork;
            pendingSavedWork = null;
            // Saved progress is kept only for a version-1 save whose input, result and experience
            // match the recipe now found; otherwise restore receives progress 0 and the default
            // duration.
            boolean exact = saved.version == 1 && recipe != null
                    && ItemStack.isSameItemSameComponents(saved.input, items.get(0))
                    && ItemStack.matches(saved.result, recipe.result)
                    && Float.floatToIntBits(saved.experience) == Float.floatToIntBits(recipe.experience);
            work = ElectricFurnaceWork.restore(exact ? saved.recipe : "", exact ? saved.progress : 0,
                    exact ? saved.duration : ElectricFurnaceWork.DEFAULT_WORK_TICKS, id, duration);
        } else if (changedBinding) {
            // Progress restarts at 0 under the new recipe id and duration.
            work = new ElectricFurnaceWork.State(new ProcessingWork.State(id, 0), duration);
        } else {
            work = ElectricFurnaceWork.reconcile(work, id, duration);
        }
        // Binding after the update lets the next call compare against this recipe.
        bind(recipe);
        return !before.equals(work) || changedBinding || hadSavedWork;
    }

    /**
     * Reconciles first, so the recipe and readiness below are judged against the current binding.
     */
    @Override public void serverTick() {
        if (!(level instanceof ServerLevel server) || isRemoved()) return;
        if (reconcileWork()) {
            ++workRevision;
            super.setChanged();
        }
        ElectricFurnaceBlockEntity.RecipePlan recipe = recipeFor(items.get(0));
        ElectricFurnaceBlockEntity.Status readiness = readiness(recipe);
        // NO_POWER from readiness means ready apart from energy. It is shown only when no payment
        // came this tick or the previous one. Example: paid at tick 100; at tick 101, 100 < 100 is
        // false, so the status stays.
        if (readiness != Status.NO_POWER) status = readiness;
        else if (lastPoweredTick < server.getGameTime() - 1) status = Status.NO_POWER;
        // Clears RUNNING when the furnace is not ready, or when it is ready but has gone more than
        // one tick without payment.
        if (isRunning() && (readiness != Status.NO_POWER || lastPoweredTick < server.getGameTime() - 1)) updateRunning(false);
        super.serverTick();
    }

    /**
     * The checks run in order: disabled, then empty input, then no recipe, then a full output.
     * NO_POWER is the ready result.
     */
    private ElectricFurnaceBlockEntity.Status readiness(ElectricFurnaceBlockEntity.RecipePlan recipe) {
        if (!enabled()) return Status.DISABLED;
        if (items.get(0).isEmpty()) return Status.IDLE;
        if (recipe == null) return Status.INVALID_RECIPE;
        return hasOutputSpace(recipe, items.get(1)) ? Status.NO_POWER : Status.OUTPUT_BLOCKED;
    }

    /**
     * Starts a tick's payment cycle on the server thread. It snapshots everything that
     * validatePrepared later compares and returns the energy wanted.
     */
    @Override public long prepareDemand() {
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread() || isRemoved()) {
            throw new IllegalStateException("Loaded server furnace required");
        }
        // The earlier commit must go through publishPaidWork before a new cycle can start.
        if (publicationPending) throw new IllegalStateException("Previous furnace work has not been published");
        closeWorkReservation();
        preparedTick = server.getGameTime();
        preparedRevision = workRevision;
        preparedBlockState = getBlockState();
        // Chunk coordinates are block coordinates shifted right by 4; arithmetic shift floors, so
        // x = -1 maps to chunk -1.
        preparedChunk = server.getChunkSource().getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
        preparedRecipe = recipeFor(items.get(0));
        preparedInput = items.get(0).copy();
        preparedOutput = items.get(1).copy();
        preparedStatus = readiness(preparedRecipe);
        // A ready furnace whose work is not yet bound to this recipe asks for nothing this tick.
        if (preparedStatus == Status.NO_POWER && !boundTo(preparedRecipe, preparedInput)) preparedStatus = Status.INVALID_RECIPE;
        status = preparedStatus;
        // Returns 0 if payment already landed this tick, since preparedTick was just set to the
        // current time.
        lastDemand = preparedStatus == Status.NO_POWER && paidTick != preparedTick ? DEMAND : 0L;
        lastConsumed = 0L;
        return lastDemand;
    }
    @Override public boolean hasPreparedExternalWork() { return false; }

    /**
     * Throws unless this tick was prepared and not yet paid, and the amount is 0 or DEMAND and no
     * larger than lastDemand. Example: with lastDemand 0, only 0 passes.
     */
    private void validateDispatch(long consumed) {
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread() || preparedTick < 0
                || preparedTick != server.getGameTime() || paidTick == preparedTick
                || consumed < 0L || consumed != 0L && consumed != DEMAND || consumed > lastDemand) {
            throw new IllegalStateException("Invalid or repeated furnace assignment");
        }
    }

    /**
     * Throws if the revision, block state, chunk, block entity at this position, or either slot
     * differs from the snapshot. Block states are compared by reference.
     */
    private void validatePrepared() {
        if (isRemoved() || workRevision != preparedRevision || getBlockState() != preparedBlockState
                || preparedChunk == null
                || preparedChunk.getBlockEntity(worldPosition, LevelChunk.EntityCreationType.CHECK) != this
                || preparedChunk.getBlockState(worldPosition) != preparedBlockState
                || !ItemStack.matches(items.get(0), preparedInput)
                || !ItemStack.matches(items.get(1), preparedOutput)) {
            throw new IllegalStateException("Prepared furnace inventory or block changed");
        }
        ServerLevel server = (ServerLevel) level;
        if (server.getChunkSource().getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4) != preparedChunk) {
            throw new IllegalStateException("Prepared furnace chunk changed");
        }
    }

    /**
     * Never returns false; every rejection is an exception from the two checks.
     */
    @Override public boolean tryReserveWork(long consumed) {
        validateDispatch(consumed);
        validatePrepared();
        return true;
    }

    /**
     * Computes the tick's outcome into validated without touching live fields. validated is
     * cleared first, so a failed check leaves no old step to commit. With consumed 0, work and
     * items stay as they are and the step is unpowered.
     */
    @Override public void validateEnergyReceived(long consumed) {
        validated = null;
        validateDispatch(consumed);
        validatePrepared();
        ElectricFurnaceWork.State after = work;
        ItemStack inputAfter = preparedInput.copy(), outputAfter = preparedOutput.copy();
        Map<ResourceKey<Recipe<?>>, Integer> historyAfter = recipesUsed;
        boolean completed = false;
        if (consumed != 0L) {
            ElectricFurnaceBlockEntity.RecipePlan current = recipeFor(items.get(0));
            // The recipe must be the same holder object with the same fields, still bound, with
            // the furnace enabled and room in the output.
            if (!enabled() || preparedRecipe == null || current == null || current.holder != preparedRecipe.holder
                    || !sameRecipe(current, preparedRecipe) || !boundTo(current, items.get(0))
                    || !hasOutputSpace(current, items.get(1))) {
                throw new IllegalStateException("Prepared smelting recipe changed");
            }
            // Advances progress by the paid amount under the current recipe id and duration.
            ElectricFurnaceWork.Step step = ElectricFurnaceWork.advancePaid(work, current.id, current.duration, true, consumed);
            after = step.state();
            completed = step.completed();
            if (completed) {
                // On completion one input is used and the result is added to the output; an empty
                // output gets its own copy of the result template.
                inputAfter.shrink(1);
                if (outputAfter.isEmpty()) outputAfter = current.result.copy();
                else outputAfter.grow(current.result.getCount());
                // The history is copied so the live map stays untouched until commit; addExact
                // throws instead of wrapping past Integer.MAX_VALUE.
                historyAfter = new HashMap<>(recipesUsed);
                historyAfter.put(current.holder.id(), Math.addExact(historyAfter.getOrDefault(current.holder.id(), 0), 1));
                // Once the last input is used, the work returns to EMPTY.
                if (inputAfter.isEmpty()) after = ElectricFurnaceWork.EMPTY;
            }
        }
        validated = new ElectricFurnaceBlockEntity.PaidStep(preparedTick, preparedRevision, consumed, after,
                inputAfter, outputAfter, historyAfter, completed, consumed != 0L, preparedChunk);
    }

    private static boolean sameRecipe(ElectricFurnaceBlockEntity.RecipePlan a, ElectricFurnaceBlockEntity.RecipePlan b) {
        return a.id.equals(b.id) && a.duration == b.duration && ItemStack.matches(a.result, b.result)
                && Float.floatToIntBits(a.experience) == Float.floatToIntBits(b.experience);
    }

    /**
     * Repeats the checks of validateDispatch and validatePrepared against the stored step, but
     * returns false instead of throwing and changes nothing.
     */
    @Override public boolean validatePaidWorkPure(long consumed) {
        ElectricFurnaceBlockEntity.PaidStep step = validated;
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread() || step == null
                || preparedTick != server.getGameTime() || step.tick != preparedTick || step.revision != workRevision
                || preparedRevision != workRevision || step.consumed != consumed || paidTick == preparedTick
                || isRemoved() || consumed < 0L || consumed > lastDemand
                || consumed != 0L && consumed != DEMAND || consumed != 0L && !enabled()
                || getBlockState() != preparedBlockState || preparedChunk == null || step.chunk != preparedChunk) {
            return false;
        }
        return server.getChunkSource().getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4) == preparedChunk
                && preparedChunk.getBlockEntities().get(worldPosition) == this
                && preparedChunk.getBlockState(worldPosition) == preparedBlockState
                && ItemStack.matches(items.get(0), preparedInput)
                && ItemStack.matches(items.get(1), preparedOutput);
    }

    /**
     * Applies the validated step only while the network controller reports this furnace and amount
     * as being committed. validated is cleared and paidTick is set, so the step cannot be applied
     * twice.
     */
    @Override public void commitPaidWork(long consumed) {
        ElectricFurnaceBlockEntity.PaidStep step = validated;
        if (!PowerNetworkController.isCommittingPaidWork(this, consumed) || step == null || step.tick != preparedTick
                || step.revision != workRevision || step.consumed != consumed || paidTick == step.tick) {
            throw new IllegalStateException("Furnace work has no validated payment authority");
        }
        validated = null;
        paidTick = step.tick;
        paidAmount = consumed;
        lastConsumed = consumed;
        work = step.after;
        if (step.completed) {
            items.set(0, step.inputAfter);
            items.set(1, step.outputAfter);
            recipesUsed = step.historyAfter;
            // When the input runs out the binding is cleared too, so the next reconcile does not
            // compare against the used-up item.
            if (step.inputAfter.isEmpty()) {
                boundInput = boundResult = ItemStack.EMPTY;
                boundExperience = 0F;
            }
        }
        // A powered tick bumps the revision and marks the chunk unsaved directly. setChanged is
        // left to publishPaidWork, because the override would also rerun reconcileWork in the
        // middle of the commit.
        if (step.powered) {
            lastPoweredTick = step.tick;
            status = Status.RUNNING;
            ++workRevision;
            step.chunk.markUnsaved();
        }
        pendingRunning = step.powered;
        publicationPending = true;
    }

    /**
     * Accepted once per prepared tick, and only after a commit of the same amount that has not yet
     * been published.
     */
    @Override public void onEnergyReceived(long consumed) {
        if (paidTick != preparedTick || paidAmount != consumed || reportedTick == preparedTick || !publicationPending) {
            throw new IllegalStateException("Furnace work was not committed or was already reported");
        }
        reportedTick = preparedTick;
    }

    /**
     * Calls super.setChanged, skipping this class's override, so publishing neither bumps the
     * revision nor reconciles; a second call does nothing.
     */
    @Override public void publishPaidWork() {
        if (!publicationPending) return;
        boolean running = pendingRunning;
        publicationPending = false;
        super.setChanged();
        updateRunning(running);
    }

    @Override public void closeWorkReservation() { validated = null; }

    /**
     * Resetting preparedTick makes any late dispatch fail validateDispatch until the next
     * prepareDemand.
     */
    @Override public void networkStopped() {
        closeWorkReservation();
        preparedTick = -1;
        lastConsumed = lastDemand = 0L;
        status = Status.NETWORK_LIMIT;
        updateRunning(false);
    }

    /**
     * Writes the block only when RUNNING actually changes, with UPDATE_CLIENTS only; it skips the
     * write if the block here is no longer an electric furnace.
     */
    private void updateRunning(boolean running) {
        if (level == null || isRemoved() || !(getBlockState().getBlock() instanceof ElectricFurnaceBlock)) return;
        if (isRunning() != running) {
            level.setBlock(worldPosition, getBlockState().setValue(ElectricFurnaceBlock.RUNNING, running), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Every real state change, including RUNNING toggles, invalidates any prepared snapshot.
     */
    @Override public void setBlockState(BlockState state) {
        if (state != getBlockState()) ++workRevision;
        super.setBlockState(state);
    }

    @Override public void setRemoved() {
        ++workRevision;
        closeWorkReservation();
        preparedTick = -1;
        super.setRemoved();
    }

    /**
     * Requires the player to be in this level on the server thread and to pass stillValid. The
     * recipes that popExperience pays out are unlocked and reported with copies of the slots.
     */
    public void awardUsedRecipesAndPopExperience(ServerPlayer player) {
        if (player.level() != level || !(level instanceof ServerLevel server) || !server.getServer().isSameThread()
                || !stillValid(player)) {
            throw new IllegalStateException("Server furnace collection required");
        }
        List<RecipeHolder<?>> awarded = popExperience(server, player.position());
        player.awardRecipes(awarded);
        for (RecipeHolder<?> holder : awarded) {
            player.triggerRecipeCrafted(holder, List.of(items.get(0).copy(), ItemStack.EMPTY, items.get(1).copy()));
        }
    }

    /**
     * The history is swapped out before any award, so it is paid at most once. Example: 3
     * completions at 0.35 give 1.05, so 1 orb point plus a 5% chance of a second.
     */
    private List<RecipeHolder<?>> popExperience(ServerLevel server, Vec3 position) {
        Map<ResourceKey<Recipe<?>>, Integer> history = recipesUsed;
        recipesUsed = new HashMap<>();
        if (history.isEmpty()) return List.of();
        ++workRevision;
        super.setChanged();
        ArrayList<RecipeHolder<?>> awarded = new ArrayList<>();
        for (Map.Entry<ResourceKey<Recipe<?>>, Integer> entry : history.entrySet()) {
            RecipeHolder<?> holder = server.getServer().getRecipeManager().byKey(entry.getKey()).orElse(null);
            // Ids that no longer resolve to a cooking recipe get neither experience nor a recipe
            // unlock.
            if (!(holder != null && holder.value() instanceof AbstractCookingRecipe recipe)) continue;
            awarded.add(holder);
            float exact = entry.getValue() * recipe.experience();
            if (!Float.isFinite(exact) || exact <= 0F) continue;
            int experience = net.minecraft.util.Mth.floor(exact);
            float fraction = net.minecraft.util.Mth.frac(exact);
            // The MAX_VALUE guard keeps the random extra point from overflowing.
            if (experience < Integer.MAX_VALUE && fraction > 0F && server.getRandom().nextFloat() < fraction) ++experience;
            ExperienceOrb.award(server, position, experience);
        }
        return awarded;
    }

    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // When the block is removed, unclaimed experience drops at the block's centre.
        if (level instanceof ServerLevel server) popExperience(server, Vec3.atCenterOf(pos));
        super.preRemoveSideEffects(pos, state);
    }
    @Override public void showMeter(Player player) {
        super.showMeter(player);
        player.sendSystemMessage(Component.translatable("message.powerworks.electric_furnace_status",
                Component.translatable("status.powerworks.furnace." + status.key()),
                work.progress(), work.workTicks(), lastDemand, lastConsumed));
    }

    /**
     * Recipes cannot be checked here, so saved work is parked in pendingSavedWork and resolved by
     * the next reconcileWork. A missing version reads as 0, which never passes the exact-match
     * check.
     */
    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        items.clear();
        ContainerHelper.loadAllItems(input, items);
        // Stacks read from storage are clamped to this container's stack limit.
        for (ItemStack stack : items) stack.limitSize(getMaxStackSize(stack));
        work = ElectricFurnaceWork.EMPTY;
        boundInput = boundResult = ItemStack.EMPTY;
        boundExperience = 0F;
        pendingSavedWork = new SavedWork(input.getIntOr("ProcessingVersion", 0),
                input.getStringOr("WorkRecipe", ""),
                input.getIntOr("WorkProgress", 0),
                input.getIntOr("WorkDuration", 0),
                input.read("WorkInput", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY),
                input.read("WorkResult", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY),
                input.getFloatOr("WorkExperience", Float.NaN));
        // The codec only accepts counts from 1 upward.
        recipesUsed = new HashMap<>(input.read("RecipesUsed", RECIPES_USED_CODEC).orElse(Map.of()));
        status = Status.IDLE;
        ++workRevision;
        // All payment-cycle markers are reset, so nothing prepared before the load can be
        // dispatched or committed.
        lastPoweredTick = reportedTick = paidTick = preparedTick = paidAmount = preparedRevision = -1;
        lastConsumed = lastDemand = 0L;
        validated = null;
        preparedRecipe = null;
        preparedChunk = null;
        pendingRunning = publicationPending = false;
    }
    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        // If saved work has not been reconciled yet, it is written back as loaded, so a save
        // before the first tick keeps its progress.
        SavedWork saved = pendingSavedWork == null ? new SavedWork(1, work.recipe(),
                work.progress(), work.workTicks(), boundInput, boundResult, boundExperience) : pendingSavedWork;
        output.putInt("ProcessingVersion", saved.version);
        output.putString("WorkRecipe", saved.recipe);
        output.putInt("WorkProgress", saved.progress);
        output.putInt("WorkDuration", saved.duration);
        output.store("WorkInput", ItemStack.OPTIONAL_CODEC, saved.input);
        output.store("WorkResult", ItemStack.OPTIONAL_CODEC, saved.result);
        output.putFloat("WorkExperience", saved.experience);
        output.store("RecipesUsed", RECIPES_USED_CODEC, recipesUsed);
        output.putString("LastFurnaceStatus", status.key());
        output.putLong("LastFurnaceDemand", lastDemand);
        output.putLong("LastFurnaceConsumed", lastConsumed);
        output.putLong("LastPoweredGameTime", lastPoweredTick);
    }
    /**
     * Strips the inventory and work keys from the data copied onto a dropped item.
     */
    @Override public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        output.discard("Items");
        for (String key : new String[]{"ProcessingVersion", "WorkRecipe",
                "WorkProgress", "WorkDuration", "WorkInput",
                "WorkResult", "WorkExperience", "RecipesUsed"}) {
            output.discard(key);
        }
    }

    /**
     * Every inventory change goes through here, so it both invalidates snapshots and rebinds the
     * work to the new input.
     */
    @Override public void setChanged() {
        ++workRevision;
        reconcileWork();
        super.setChanged();
    }

    public int getContainerSize() { return 2; }
    public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    public ItemStack getItem(int slot) { return items.get(slot); }
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack taken = ContainerHelper.takeItem(items, slot);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // Clamps the stored stack in place after it is inserted.
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }
    @Override public void clearContent() {
        items.clear();
        setChanged();
    }
    /**
     * On the server the player must also hold OPERATE permission on the network, which also gates
     * menu creation and experience collection.
     */
    @Override public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player) && (!(level instanceof ServerLevel server)
                || NetworkAccessService.permits(server, this, player.getUUID(), NetworkPermission.OPERATE));
    }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return slot == 0 && hasSmeltingRecipe(stack); }
    /**
     * The back face exposes no slots, the bottom exposes the output, and every other face the
     * input. Example: facing north, the south face exposes nothing.
     */
    @Override public int[] getSlotsForFace(Direction face) {
        if (face == facing().getOpposite()) return new int[0];
        return new int[]{face == Direction.DOWN ? 1 : 0};
    }
    /**
     * Automation can insert only from the sides and top, and only smeltable items into slot 0.
     */
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction face) {
        return face != Direction.DOWN && face != facing().getOpposite() && canPlaceItem(slot, stack);
    }
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction face) {
        return face == Direction.DOWN && slot == 1;
    }
    @Override public Component getDisplayName() { return Component.translatable("container.powerworks.electric_furnace"); }
    @Override public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // Returns no menu when the player fails stillValid.
        return stillValid(player) ? new ElectricFurnaceMenu(id, inventory, this, menuData) : null;
    }

    // Progress and duration are sent as two 16-bit halves each.
    private final ContainerData menuData = new ContainerData() {
        // Example: progress 70000 sends 4464 at index 0 and 1 at index 1.
        @Override public int get(int index) { return switch (index) {
            case 0 -> work.progress() & 0xffff;
            case 1 -> work.progress() >>> 16;
            case 2 -> work.workTicks() & 0xffff;
            case 3 -> work.workTicks() >>> 16;
            case 4 -> status.ordinal();
            case 5 -> enabled() ? 1 : 0;
            // Demand and consumption are only ever 0 or DEMAND, so the int cast loses nothing.
            case 6 -> (int) lastDemand;
            case 7 -> (int) lastConsumed;
            default -> 0;
        }; }
        // Writes are ignored, so the menu cannot change furnace state through this data.
        @Override public void set(int index, int value) { }
        @Override public int getCount() { return DATA_COUNT; }
    };

    private static final Codec<Map<ResourceKey<Recipe<?>>, Integer>> RECIPES_USED_CODEC = Codec.unboundedMap(
            Recipe.KEY_CODEC, Codec.intRange(1, Integer.MAX_VALUE));
}
