// Stand-in for Minecraft's BlockBehaviour: the block hooks the level calls, block properties, and the state base.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final @Nullable String descriptionId;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        // Vanilla throws when the block id was never set; here a block built without setId gets a
        // null description id, and getDrops then returns no drops.
        this.descriptionId = properties.id == null ? null : properties.id.identifier().toLanguageKey("block");
    }

    protected abstract Block asBlock();

    // ---- hooks (the mod overrides these; the level reaches them through BlockState)

    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        return state;
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbourBlock,
            @Nullable Orientation orientation, boolean movedByPiston) {}

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}

    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {}

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** Rolls the block's loot table (data/<ns>/loot_table/blocks/<path>.json); noLootTable drops nothing. */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        ResourceKey<Block> id = properties.id;
        if (properties.noLootTable || id == null) return List.of();
        // Vanilla adds the state as the BLOCK_STATE loot parameter and looks the table up in the
        // server's reloadable registries; here the state is not added to the loot parameters at
        // all.
        return LootTable.load(id.identifier().withPrefix("blocks/")).getRandomItems(params.create());
    }

    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return new ItemStack(asBlock());
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }

    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }

    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }

    protected boolean hasAnalogOutputSignal(BlockState state) { return false; }

    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) { return 0; }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    protected FluidState getFluidState(BlockState state) {
        // Vanilla's base method always returns the empty fluid state, and each waterloggable block
        // overrides it; here any state whose WATERLOGGED property is true reads as a water source.
        return state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)
                ? Fluids.WATER.defaultFluidState() : Fluids.EMPTY.defaultFluidState();
    }

    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return properties.replaceable && (context.getItemInHand().isEmpty() || !context.getItemInHand().is(asBlock().asItem()));
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    protected @Nullable MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) { return null; }

    protected boolean propagatesSkylightDown(BlockState state) {
        return !Block.isShapeFullBlock(state.getShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO))
                && state.getFluidState().isEmpty();
    }

    // ---- properties

    public static class Properties {
        @Nullable ResourceKey<Block> id;
        boolean hasCollision = true;
        boolean replaceable;
        boolean isAir;
        boolean noLootTable;
        boolean requiresCorrectToolForDrops;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        @Nullable StatePredicate isRedstoneConductor;

        public static Properties of() { return new Properties(); }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties noCollision() {
            hasCollision = false;
            return this;
        }

        /**
         * Vanilla clears the block's canOcclude flag here, which changes light and face culling;
         * this stub ignores the call, so glass and hoppers are treated like any other block.
         */
        public Properties noOcclusion() { return this; }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        public Properties air() {
            isAir = true;
            return this;
        }

        public Properties noLootTable() {
            noLootTable = true;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            requiresCorrectToolForDrops = true;
            return this;
        }

        // Hardness and sounds do not matter here.
        public Properties strength(float destroyTime, float explosionResistance) { return this; }

        public Properties strength(float strength) { return this; }

        public Properties instabreak() { return this; }

        public Properties sound(SoundType soundType) { return this; }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties isRedstoneConductor(StatePredicate predicate) {
            isRedstoneConductor = predicate;
            return this;
        }
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    // ---- the state base: public entry points that forward to the block's hooks

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }

        public boolean is(Block block) { return owner == block; }

        public boolean isAir() { return owner.properties.isAir; }

        public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(asState(), context); }

        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

        public boolean requiresCorrectToolForDrops() { return owner.properties.requiresCorrectToolForDrops; }

        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(asState()); }

        public FluidState getFluidState() { return owner.getFluidState(asState()); }

        public boolean propagatesSkylightDown() { return owner.propagatesSkylightDown(asState()); }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getShape(asState(), level, pos, context);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            return Block.isShapeFullBlock(getCollisionShape(level, pos));
        }

        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
            StatePredicate predicate = owner.properties.isRedstoneConductor;
            return predicate != null ? predicate.test(asState(), level, pos) : isCollisionShapeFullBlock(level, pos);
        }

        /** The face of the collision shape toward direction covers the whole block side. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
            VoxelShape shape = getCollisionShape(level, pos);
            if (shape.isEmpty()) return false;
            Direction.Axis axis = direction.getAxis();
            double face = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0 : 0.0;
            // Vanilla tests the face against the support shape and accepts a face covered by the
            // union of several boxes; here one single box must touch the face and span 0 to 1 on
            // both other axes, so a face made of two half boxes counts as not sturdy.
            for (net.minecraft.world.phys.AABB box : shape.toAabbs()) {
                double near = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? box.max(axis) : box.min(axis);
                if (Math.abs(near - face) > 1.0E-7) continue;
                boolean full = true;
                for (Direction.Axis other : Direction.Axis.VALUES)
                    if (other != axis && (box.min(other) > 1.0E-7 || box.max(other) < 1.0 - 1.0E-7)) full = false;
                if (full) return true;
            }
            return false;
        }

        public boolean hasAnalogOutputSignal() { return owner.hasAnalogOutputSignal(asState()); }

        public int getAnalogOutputSignal(Level level, BlockPos pos, Direction direction) {
            return owner.getAnalogOutputSignal(asState(), level, pos, direction);
        }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getSignal(asState(), level, pos, direction);
        }

        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getDirectSignal(asState(), level, pos, direction);
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }

        public @Nullable MenuProvider getMenuProvider(Level level, BlockPos pos) { return owner.getMenuProvider(asState(), level, pos); }

        public List<ItemStack> getDrops(LootParams.Builder params) { return owner.getDrops(asState(), params); }

        public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, boolean includeData) {
            return owner.getCloneItemStack(level, pos, asState(), includeData);
        }

        public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
            owner.affectNeighborsAfterRemoval(asState(), level, pos, movedByPiston);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block source, @Nullable Orientation orientation,
                boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, source, orientation, movedByPiston);
        }

        public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
                BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
            return owner.updateShape(asState(), level, ticks, pos, direction, neighbourPos, neighbourState, random);
        }

        public final void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
            updateNeighbourShapes(level, pos, flags, 512);
        }

        /** Tells each neighbour (west, east, north, south, down, up) that this state now stands at pos. */
        public final void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
            for (Direction direction : SHAPE_UPDATE_ORDER)
                level.neighborShapeChanged(direction.getOpposite(), pos.relative(direction), pos, asState(), flags, recursionLeft);
        }

        // Only redstone wire has indirect neighbours.
        public final void updateIndirectNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {}

        private static final Direction[] SHAPE_UPDATE_ORDER = {Direction.WEST, Direction.EAST, Direction.NORTH,
                Direction.SOUTH, Direction.DOWN, Direction.UP};
    }
}
