// Stand-in for Minecraft's Items: the vanilla items the mod and the example name, under minecraft ids.
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Items {
    /**
     * A plain Item with no link to the air block; Minecraft registers air for Blocks.AIR with a
     * block. description id.
     */
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item COAL = register("coal", Item::new, new Item.Properties());
    public static final Item CHARCOAL = register("charcoal", Item::new, new Item.Properties());
    public static final Item RAW_IRON = register("raw_iron", Item::new, new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", Item::new, new Item.Properties());
    public static final Item BUCKET = register("bucket", Item::new, new Item.Properties().stacksTo(16));
    /**
     * A plain Item, so unlike Minecraft's it places no water and has no bucket crafting remainder.
     */
    public static final Item WATER_BUCKET = register("water_bucket", Item::new, new Item.Properties().stacksTo(1));
    public static final Item COAL_BLOCK = block("coal_block", Blocks.COAL_BLOCK);
    public static final Item COBBLESTONE = block("cobblestone", Blocks.COBBLESTONE);
    public static final Item STONE = block("stone", Blocks.STONE);
    public static final Item GRAVEL = block("gravel", Blocks.GRAVEL);
    public static final Item SAND = block("sand", Blocks.SAND);
    public static final Item GLASS = block("glass", Blocks.GLASS);
    public static final Item HOPPER = block("hopper", Blocks.HOPPER);
    public static final Item REDSTONE_BLOCK = block("redstone_block", Blocks.REDSTONE_BLOCK);
    public static final Item COMPARATOR = block("comparator", Blocks.COMPARATOR);
    public static final Item CHEST = block("chest", Blocks.CHEST);

    private static Item block(String name, Block block) {
        return register(name, properties -> new BlockItem(block, properties),
                new Item.Properties().useBlockDescriptionPrefix());
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Item item = factory.apply(properties.setId(ResourceKey.create(Registries.ITEM, id)));
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }
}
