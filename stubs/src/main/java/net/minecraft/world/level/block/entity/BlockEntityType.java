// Stand-in for Minecraft's BlockEntityType: factory and valid blocks of a block entity kind.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<HopperBlockEntity> HOPPER = net.minecraft.core.Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            net.minecraft.resources.Identifier.withDefaultNamespace("hopper"), new BlockEntityType<>(HopperBlockEntity::new, Set.of(net.minecraft.world.level.block.Blocks.HOPPER)));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = Set.copyOf(validBlocks);
    }

    public @Nullable T create(BlockPos pos, BlockState state) {
        return isValid(state) ? factory.create(pos, state) : null;
    }

    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }

    @Override
    public String toString() {
        Object id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(this);
        return id == null ? "BlockEntityType[unregistered]" : id.toString();
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
