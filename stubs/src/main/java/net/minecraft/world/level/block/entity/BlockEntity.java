// Stand-in for Minecraft's BlockEntity: data and logic bound to a block position, saved through ValueOutput.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected @Nullable Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
        if (!type.isValid(state)) throw new IllegalStateException("Invalid block entity " + type + " state at " + pos + ", got " + state);
    }

    public BlockEntityType<?> getType() { return type; }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    public void setBlockState(BlockState state) { this.blockState = state; }

    public @Nullable Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public boolean isRemoved() { return remove; }

    public void setRemoved() { remove = true; }

    public void clearRemoved() { remove = false; }

    public void setChanged() {
        if (level != null) setChanged(level, worldPosition, blockState);
    }

    protected static void setChanged(Level level, BlockPos pos, BlockState state) {
        // Vanilla first calls level.blockEntityChanged to mark the chunk for saving; this stub
        // only sends the comparator update.
        if (!state.isAir()) level.updateNeighbourForOutputSignal(pos, state.getBlock());
    }

    /** Runs before the block is removed; by default a Container drops its contents. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (this instanceof Container container && level != null) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (!stack.isEmpty()) Block.popResource(level, pos, stack);
            }
        }
    }

    // ---- saving and loading

    protected void loadAdditional(ValueInput input) {}

    protected void saveAdditional(ValueOutput output) {}

    /**
     * Vanilla also reads the saved components entry before loadAdditional; here only
     * loadAdditional runs, so no data components come back.
     */
    public final void loadWithComponents(ValueInput input) { loadAdditional(input); }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithoutContext();
        saveWithFullMetadata(output);
        return output.buildResult();
    }

    public void saveWithFullMetadata(ValueOutput output) {
        saveAdditional(output);
        saveMetadata(output);
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithoutContext();
        saveWithoutMetadata(output);
        return output.buildResult();
    }

    /**
     * Vanilla also writes the block entity's data components here; in this stub it writes the same
     * as saveCustomOnly.
     */
    public void saveWithoutMetadata(ValueOutput output) { saveAdditional(output); }

    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithoutContext();
        saveCustomOnly(output);
        return output.buildResult();
    }

    public void saveCustomOnly(ValueOutput output) { saveAdditional(output); }

    private void saveId(ValueOutput output) {
        Identifier id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id == null) throw new IllegalStateException(getClass() + " is missing a mapping! This is a bug!");
        output.putString("id", id.toString());
    }

    private void saveMetadata(ValueOutput output) {
        saveId(output);
        output.putInt("x", worldPosition.getX());
        output.putInt("y", worldPosition.getY());
        output.putInt("z", worldPosition.getZ());
    }

    public static BlockPos getPosFromTag(CompoundTag tag) {
        return new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
    }

    /** Makes a new block entity from NBT saved with saveWithFullMetadata; null if the id is unknown or wrong for the state. */
    public static @Nullable BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id);
        if (type == null || !type.isValid(state)) return null;
        BlockEntity entity = type.create(pos, state);
        // Vanilla catches exceptions thrown while creating or loading, logs them and returns null;
        // here they propagate to the caller.
        if (entity != null) entity.loadWithComponents(TagValueInput.create(registries, tag));
        return entity;
    }

    // ---- item components

    protected void applyImplicitComponents(DataComponentGetter components) {}

    public final void applyComponentsFromItemStack(ItemStack stack) { applyImplicitComponents(stack); }

    public void removeComponentsFromTag(ValueOutput output) {}

    // ---- client sync

    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() { return null; }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }

    @Override public String toString() { return getClass().getSimpleName() + "[" + worldPosition + "]"; }
}
