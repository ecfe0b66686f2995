/*
 * Runs a two-slot crushing machine, with input in slot 0 and output in slot 1, that turns
 * cobblestone into gravel and gravel into sand after WORK_TICKS units of paid work. An electric
 * motor placed behind it drives it through a fixed call order. First canAcceptPoweredTick is
 * checked, then preparePoweredTick builds an unapplied PaidStep snapshot, validatePreparedStep
 * rechecks that nothing has changed, commitPoweredTick applies the step while the power network is
 * committing, and publishPoweredTick later sends the deferred change notification. serverTick only
 * reconciles work and sets the status that the menu and meter show; it calls reconcile, never
 * advance. Item edits made through the container methods also reconcile work, so progress stays
 * tied to the current input's recipe.
 */
package com.cynovio.powerworks.industry;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.network.PowerNetworkController;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class CrusherBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider {
    public static final int WORK_TICKS = 100;
    public static final String COBBLESTONE_RECIPE = "powerworks:crushing_cobblestone";
    public static final String GRAVEL_RECIPE = "powerworks:crushing_gravel";

    public enum Status {
        IDLE("idle"), RUNNING("running"), NO_POWER("no_power"), OUTPUT_BLOCKED("output_blocked"),
        NO_MOTOR("no_motor"), DISABLED("disabled"), NETWORK_LIMIT("network_limit");
        private final String key;
        Status(String key) { this.key = key; }
        public String key() { return key; }
    }

    private final NonNullList<ItemStack> items = NonNullList.withSize(2, ItemStack.EMPTY);
    /**
     * Starts with an empty recipe and zero progress; reconcileWork keeps it matched to the recipe
     * of slot 0.
     */
    private ProcessingWork.State work = new ProcessingWork.State("", 0);
    private Status status = Status.IDLE;
    /**
     * Game time of the last committed powered step, or -1 if there has been none; it blocks a
     * second step within one tick and lets serverTick see that power has stopped.
     */
    private long lastPoweredGameTime = -1L;
    /**
     * Set by commitPoweredTick and cleared by publishPoweredTick; while it is set, preparation and
     * validation refuse new steps, so each committed step is published before the next one is
     * planned.
     */
    private boolean poweredPublicationPending;

    /**
     * Gives the menu two read-only values: index 0 is progress and index 1 is the status ordinal,
     * so reordering Status changes what the menu reads; writes are ignored.
     */
    private final ContainerData menuData = new ContainerData() {
        @Override public int get(int index) { return switch (index) { case 0 -> work.progress();
            case 1 -> status.ordinal(); default -> 0; }; }
        @Override public void set(int index, int value) { }
        @Override public int getCount() { return 2; }
    };

    public CrusherBlockEntity(BlockPos pos, BlockState state) { super(Powerworks.CRUSHER_ENTITY, pos, state); }

    public int getWorkProgress() { return work.progress(); }
    public String workRecipe() { return work.recipe(); }
    public Status status() { return status; }
    public Direction facing() { return getBlockState().getValue(CrusherBlock.FACING); }

    /**
     * An empty string means the stack cannot be crushed, and canPlaceItem and prepareWork both
     * rely on that.
     */
    public static String recipeFor(ItemStack stack) {
        if (stack.isEmpty()) return "";
        if (stack.is(Items.COBBLESTONE)) return COBBLESTONE_RECIPE;
        if (stack.is(Items.GRAVEL)) return GRAVEL_RECIPE;
        return "";
    }

    /**
     * Builds a fresh one-item result for slot 0's recipe, or EMPTY when slot 0 has no recipe.
     */
    private ItemStack recipeOutput() {
        return switch (recipeFor(items.get(0))) {
            case COBBLESTONE_RECIPE -> new ItemStack(Items.GRAVEL);
            case GRAVEL_RECIPE -> new ItemStack(Items.SAND);
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * Returns whether reconciling against slot 0's recipe changed the state, so callers mark the
     * entity changed only on a real change.
     */
    private boolean reconcileWork() {
        ProcessingWork.State next = ProcessingWork.reconcile(work, recipeFor(items.get(0)), WORK_TICKS);
        if (next.equals(work)) return false;
        work = next;
        return true;
    }

    /**
     * True only when slot 0 has a result and slot 1 is empty or holds the same item and components
     * below its limit; with a limit of 64, 63 gravel still has room and 64 does not.
     */
    private boolean hasOutputSpace() {
        ItemStack result = recipeOutput();
        ItemStack output = items.get(1);
        return !result.isEmpty() && (output.isEmpty() || (ItemStack.isSameItemSameComponents(result, output)
                && output.getCount() < getMaxStackSize(output)));
    }

    /**
     * NO_POWER here means ready and waiting only on power; IDLE means no recipe, and
     * OUTPUT_BLOCKED means slot 1 cannot take the result.
     */
    public Status prepareWork() {
        if (recipeFor(items.get(0)).isEmpty()) return Status.IDLE;
        return hasOutputSpace() ? Status.NO_POWER : Status.OUTPUT_BLOCKED;
    }

    /**
     * The motor must be directly behind the crusher, face the same way and be live in the same
     * level; a motor at x=0, z=0 facing north needs this crusher at z=-1, also facing north.
     */
    public boolean acceptsMotor(ElectricMotorBlockEntity motor) {
        return level != null && level == motor.getLevel() && !isRemoved() && !motor.isRemoved()
                && facing() == motor.facing() && getBlockPos().equals(motor.getBlockPos().relative(motor.facing()));
    }

    /** Only the motor driving this crusher may set its status. */
    public void reportMotorStatus(ElectricMotorBlockEntity motor, Status value) {
        if (acceptsMotor(motor)) status = value;
    }

    /**
     * Requires the server thread, an accepted motor, no step yet committed on this game tick, and
     * input that is ready with room for output.
     */
    public boolean canAcceptPoweredTick(ElectricMotorBlockEntity motor) {
        return level instanceof ServerLevel server && server.getServer().isSameThread() && acceptsMotor(motor)
                && lastPoweredGameTime != level.getGameTime() && prepareWork() == Status.NO_POWER;
    }

    /**
     * Plan for one powered step: the chunks, tick and block states it was made under, work and
     * item snapshots from before and after, and whether a recipe finished; only committed can
     * change.
     */
    static final class PaidStep {
        private final CrusherBlockEntity owner; private final ElectricMotorBlockEntity motor;
        private final LevelChunk chunk; private final LevelChunk motorChunk;
        private final long tick; private final BlockState blockState; private final BlockState motorState;
        private final ProcessingWork.State before; private final ItemStack inputBefore; private final ItemStack outputBefore;
        private final ProcessingWork.State after; private final ItemStack inputAfter; private final ItemStack outputAfter;
        private final boolean completed; private boolean committed;
        private PaidStep(CrusherBlockEntity owner, ElectricMotorBlockEntity motor, LevelChunk chunk,
                LevelChunk motorChunk, long tick, BlockState blockState, BlockState motorState,
                ProcessingWork.State before, ItemStack inputBefore, ItemStack outputBefore,
                ProcessingWork.State after, ItemStack inputAfter, ItemStack outputAfter, boolean completed) {
            this.owner = owner; this.motor = motor; this.chunk = chunk; this.motorChunk = motorChunk;
            this.tick = tick; this.blockState = blockState; this.motorState = motorState; this.before = before;
            this.inputBefore = inputBefore; this.outputBefore = outputBefore; this.after = after;
            this.inputAfter = inputAfter; this.outputAfter = outputAfter; this.completed = completed;
        }
    }

    /**
     * Prepares, without mutation, exactly one projected work unit and any completed recipe.
     */
    PaidStep preparePoweredTick(ElectricMotorBlockEntity motor) {
        if (!canAcceptPoweredTick(motor)) throw new IllegalStateException("Crusher cannot accept this powered tick");
        ServerLevel level = (ServerLevel) this.level;
        // Shifting right by 4 turns a block coordinate into a chunk coordinate, so x=17 gives 1
        // and x=-1 gives -1; getChunkNow does not load chunks, so an unloaded chunk yields null
        // and the check throws.
        LevelChunk chunk = level.getChunkSource().getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
        // The chunk must hold this exact entity and state object, and an earlier step that is
        // still unpublished blocks a new one.
        if (chunk == null || chunk.getBlockEntity(worldPosition, LevelChunk.EntityCreationType.CHECK) != this
                || chunk.getBlockState(worldPosition) != getBlockState() || poweredPublicationPending) {
            throw new IllegalStateException("Crusher changed before work preparation");
        }
        BlockPos motorPos = motor.getBlockPos();
        LevelChunk motorChunk = level.getChunkSource().getChunkNow(motorPos.getX() >> 4, motorPos.getZ() >> 4);
        // Applies the same identity checks to the motor, read from the chunk's block entity map.
        if (motorChunk == null || motorChunk.getBlockEntities().get(motorPos) != motor
                || motorChunk.getBlockState(motorPos) != motor.getBlockState()) {
            throw new IllegalStateException("Crusher motor changed before work preparation");
        }
        // Copies keep the snapshots apart from the live slots, so validatePreparedStep can detect
        // any container edit made in between.
        ItemStack inputBefore = items.get(0).copy();
        ItemStack outputBefore = items.get(1).copy();
        ProcessingWork.State before = work;
        ItemStack inputAfter = items.get(0).copy();
        ItemStack outputAfter = items.get(1).copy();
        // Advances one unit for the current input's recipe into a new state; the live work field
        // is untouched.
        ProcessingWork.Step step = ProcessingWork.advance(work, recipeFor(items.get(0)), WORK_TICKS, true, true);
        ProcessingWork.State after = step.state();
        // On completion only the projected stacks change: one input is removed, and an empty
        // output gets a new result while a filled one grows by one; work is then reconciled
        // against the remaining input, which is empty once the last item is used.
        if (step.completed()) {
            inputAfter.shrink(1);
            if (outputAfter.isEmpty()) outputAfter = recipeOutput();
            else outputAfter.grow(1);
            after = ProcessingWork.reconcile(after, recipeFor(inputAfter), WORK_TICKS);
        }
        return new PaidStep(this, motor, chunk, motorChunk, level.getGameTime(), getBlockState(),
                motor.getBlockState(), before, inputBefore, outputBefore, after, inputAfter, outputAfter,
                step.completed());
    }

    /**
     * Returns false instead of throwing. Everything snapshotted must still hold on the same game
     * tick: states and entities by identity, items by ItemStack.matches, and no step already
     * committed this tick or awaiting publication.
     */
    boolean validatePreparedStep(PaidStep step) {
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread() || step == null
                || step.owner != this || step.committed || step.tick != server.getGameTime() || isRemoved()
                || step.motor.isRemoved() || step.motor.getLevel() != server || getBlockState() != step.blockState
                || step.motor.getBlockState() != step.motorState || lastPoweredGameTime == step.tick
                || poweredPublicationPending || !work.equals(step.before)
                || !ItemStack.matches(items.get(0), step.inputBefore) || !ItemStack.matches(items.get(1), step.outputBefore)) {
            return false;
        }
        BlockPos motorPos = step.motor.getBlockPos();
        // Both chunks must still be the same loaded objects, holding the same entities and states.
        return server.getChunkSource().getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4) == step.chunk
                && step.chunk.getBlockEntities().get(worldPosition) == this && step.chunk.getBlockState(worldPosition) == step.blockState
                && server.getChunkSource().getChunkNow(motorPos.getX() >> 4, motorPos.getZ() >> 4) == step.motorChunk
                && step.motorChunk.getBlockEntities().get(motorPos) == step.motor
                && step.motorChunk.getBlockState(motorPos) == step.motorState;
    }

    /**
     * Does not revalidate; it only checks ownership, reuse and that the power network controller
     * is committing paid work for this motor.
     */
    void commitPoweredTick(PaidStep step) {
        if (step == null || step.owner != this || step.committed
                || !PowerNetworkController.isCommittingPaidWork(step.motor, 8L)) {
            throw new IllegalStateException("Invalid or repeated crusher work plan");
        }
        // Marking the step first stops the same plan from being applied twice.
        step.committed = true;
        work = step.after;
        // Slots are replaced only when a recipe finished; otherwise only progress moves.
        if (step.completed) {
            items.set(0, step.inputAfter);
            items.set(1, step.outputAfter);
        }
        lastPoweredGameTime = step.tick;
        status = Status.RUNNING;
        poweredPublicationPending = true;
        // Only the chunk is flagged here; the full setChanged waits for publishPoweredTick, and
        // until then no new step can be prepared.
        step.chunk.markUnsaved();
    }

    /** Sends the change notification deferred by commitPoweredTick. */
    void publishPoweredTick() {
        if (!poweredPublicationPending) return;
        poweredPublicationPending = false;
        // Calls BlockEntity.setChanged directly, skipping this class's override so work is not
        // reconciled again.
        super.setChanged();
    }

    public void serverTick() {
        if (!(level instanceof ServerLevel server) || isRemoved()) return;
        // Input edits that bypassed setChanged still get their work reconciled here.
        if (reconcileWork()) super.setChanged();
        Status readiness = prepareWork();
        // When the crusher is not ready, the status reports why and no motor lookup happens.
        if (readiness != Status.NO_POWER) { status = readiness; return; }
        // Looks behind the crusher, the same spot acceptsMotor requires.
        BlockPos motorPos = getBlockPos().relative(facing().getOpposite());
        LevelChunk chunk = server.getChunkSource().getChunkNow(motorPos.getX() >> 4, motorPos.getZ() >> 4);
        BlockEntity entity = chunk == null ? null : chunk.getBlockEntity(motorPos, LevelChunk.EntityCreationType.CHECK);
        // At game time 50, a step committed at 49 keeps RUNNING, while one at 48, or none (-1),
        // gives NO_POWER.
        if (!(entity instanceof ElectricMotorBlockEntity motor) || !acceptsMotor(motor)) status = Status.NO_MOTOR;
        else if (!motor.enabled()) status = Status.DISABLED;
        else if (lastPoweredGameTime < server.getGameTime() - 1L) status = Status.NO_POWER;
        // A fresh powered tick keeps the RUNNING status set by commitPoweredTick.
    }

    public void showMeter(Player player) {
        // Sends the translated status together with progress out of WORK_TICKS.
        player.sendSystemMessage(Component.translatable("message.powerworks.crusher_status",
                Component.translatable("status.powerworks.crusher." + status.key()), work.progress(), WORK_TICKS));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        items.clear();
        ContainerHelper.loadAllItems(input, items);
        // Clamps loaded stacks to the container's per-stack limit.
        for (ItemStack stack : items) stack.limitSize(getMaxStackSize(stack));
        // Checks the saved recipe and progress against the loaded input's recipe; missing keys
        // default to an empty recipe and 0.
        work = ProcessingWork.restore(input.getStringOr("WorkRecipe", ""), input.getIntOr("WorkProgress", 0),
                recipeFor(items.get(0)), WORK_TICKS);
        // Runtime fields start fresh after a load, whatever values were saved.
        status = Status.IDLE;
        lastPoweredGameTime = -1L;
        poweredPublicationPending = false;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Reconciling first makes the saved recipe match slot 0.
        reconcileWork();
        ContainerHelper.saveAllItems(output, items);
        output.putInt("ProcessingVersion", 1);
        output.putInt("WorkProgress", work.progress());
        output.putString("WorkRecipe", work.recipe());
        output.putString("LastCrusherStatus", status.key());
        output.putLong("LastPoweredGameTime", lastPoweredGameTime);
    }

    @Override public int getContainerSize() { return 2; }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return items.get(slot); }
    @Override
    public void setChanged() {
        // Every container edit ends here, which keeps work tied to the input.
        reconcileWork();
        super.setChanged();
    }
    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack result = ContainerHelper.removeItem(items, slot, amount);
        // Marks a change only when something was actually removed.
        if (!result.isEmpty()) setChanged();
        return result;
    }
    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack result = ContainerHelper.takeItem(items, slot);
        if (!result.isEmpty()) setChanged();
        return result;
    }
    /**
     * The stack is trimmed after it is stored, so an oversized stack is cut down in place.
     */
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); stack.limitSize(getMaxStackSize(stack)); setChanged(); }
    @Override public void clearContent() { items.clear(); setChanged(); }
    @Override public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }
    /**
     * Only slot 0 accepts items, and only crushable ones; the output slot never accepts any.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return slot == 0 && !recipeFor(stack).isEmpty(); }
    @Override public int[] getSlotsForFace(Direction side) {
        // The back face, where the motor sits, exposes no slot; the bottom exposes the output and
        // the other faces the input.
        if (side == facing().getOpposite()) return new int[0];
        return new int[] { side == Direction.DOWN ? 1 : 0 };
    }
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Insertion is refused from the bottom and from the back.
        return side != Direction.DOWN && side != facing().getOpposite() && canPlaceItem(slot, stack);
    }
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Extraction works only from the bottom and only from the output slot.
        return side == Direction.DOWN && slot == 1;
    }
    @Override public Component getDisplayName() { return Component.translatable("container.powerworks.crusher"); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new CrusherMenu(id, inventory, this, menuData);
    }
}
