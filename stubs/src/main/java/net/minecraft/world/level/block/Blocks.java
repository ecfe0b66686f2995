// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and the stand-ins name, registered under minecraft ids.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", AirBlock::new, props().air().replaceable().noCollision().noLootTable());
    public static final Block VOID_AIR = register("void_air", AirBlock::new, props().air().replaceable().noCollision().noLootTable());
    public static final Block STONE = register("stone", Block::new, props().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block COBBLESTONE = register("cobblestone", Block::new, props().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block GRAVEL = register("gravel", Block::new, props().strength(0.6F).sound(SoundType.GRAVEL));
    public static final Block SAND = register("sand", Block::new, props().strength(0.5F).sound(SoundType.SAND));
    public static final Block GLASS = register("glass", TransparentBlock::new,
            props().strength(0.3F).sound(SoundType.GLASS).noOcclusion().isRedstoneConductor(Blocks::never));
    public static final Block COAL_BLOCK = register("coal_block", Block::new, props().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block BEDROCK = register("bedrock", Block::new, props().strength(-1.0F, 3600000.0F).noLootTable());
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p),
            props().replaceable().noCollision().strength(100.0F).noLootTable());
    public static final Block REDSTONE_BLOCK = register("redstone_block", PoweredBlock::new,
            props().strength(5.0F, 6.0F).isRedstoneConductor(Blocks::never));
    public static final Block COMPARATOR = register("comparator", ComparatorBlock::new, props().instabreak().sound(SoundType.WOOD));
    public static final Block HOPPER = register("hopper", HopperBlock::new, props().strength(3.0F, 4.8F).sound(SoundType.METAL).noOcclusion());
    /**
     * Vanilla's chest is a ChestBlock that owns a chest block entity; here it is a plain Block
     * with no block entity, so a hopper pushing into it or pulling from it finds no Container
     * there.
     */
    public static final Block CHEST = register("chest", Block::new, props().strength(2.5F).sound(SoundType.WOOD));

    private Blocks() {}

    private static BlockBehaviour.Properties props() { return BlockBehaviour.Properties.of(); }

    private static boolean never(BlockState state, BlockGetter level, BlockPos pos) { return false; }

    private static Block register(String path, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(path);
        Block block = factory.apply(properties.setId(ResourceKey.create(Registries.BLOCK, id)));
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }
}
