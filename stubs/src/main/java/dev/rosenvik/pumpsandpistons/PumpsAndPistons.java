// Stand-in for Pumps and Pistons' mod initializer: its machines, jerry cans and the can factories.
package dev.rosenvik.pumpsandpistons;

import dev.rosenvik.pumpsandpistons.block.CompactRefineryBlock;
import dev.rosenvik.pumpsandpistons.block.FuelPumpBlock;
import dev.rosenvik.pumpsandpistons.block.PumpjackBlock;
import dev.rosenvik.pumpsandpistons.block.TransferPumpBlock;
import dev.rosenvik.pumpsandpistons.block.entity.CompactRefineryBlockEntity;
import dev.rosenvik.pumpsandpistons.block.entity.FuelPumpBlockEntity;
import dev.rosenvik.pumpsandpistons.block.entity.PumpjackBlockEntity;
import dev.rosenvik.pumpsandpistons.block.entity.PumpsBlockEntities;
import dev.rosenvik.pumpsandpistons.block.entity.TransferPumpBlockEntity;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class PumpsAndPistons implements ModInitializer {
    public static final String MOD_ID = "pumps_and_pistons";

    public static EmptyFuelCanItem EMPTY_JERRY_CAN;
    public static CrudeOilCanItem CRUDE_OIL_JERRY_CAN;
    public static FuelCanItem GASOLINE_JERRY_CAN;
    public static FuelCanItem DIESEL_JERRY_CAN;
    public static PumpjackBlock PUMPJACK;
    public static TransferPumpBlock TRANSFER_PUMP;
    public static CompactRefineryBlock COMPACT_REFINERY;
    public static FuelPumpBlock FUEL_PUMP;

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        if (PUMPJACK != null) return;
        FluidAmounts.amount = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, id("fluid_amount"),
                DataComponentType.<Integer>builder().build());
        EMPTY_JERRY_CAN = item("empty_jerry_can", new EmptyFuelCanItem(properties("empty_jerry_can")));
        CRUDE_OIL_JERRY_CAN = item("crude_oil_jerry_can", new CrudeOilCanItem(properties("crude_oil_jerry_can")));
        GASOLINE_JERRY_CAN = item("gasoline_jerry_can", new FuelCanItem(properties("gasoline_jerry_can")));
        DIESEL_JERRY_CAN = item("diesel_jerry_can", new FuelCanItem(properties("diesel_jerry_can")));

        PUMPJACK = block("pumpjack", new PumpjackBlock(blockProperties("pumpjack")));
        TRANSFER_PUMP = block("transfer_pump", new TransferPumpBlock(blockProperties("transfer_pump")));
        COMPACT_REFINERY = block("compact_refinery", new CompactRefineryBlock(blockProperties("compact_refinery")));
        FUEL_PUMP = block("fuel_pump", new FuelPumpBlock(blockProperties("fuel_pump")));
        PumpsBlockEntities.PUMPJACK = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("pumpjack"),
                FabricBlockEntityTypeBuilder.create(PumpjackBlockEntity::new, PUMPJACK).build());
        PumpsBlockEntities.TRANSFER_PUMP = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("transfer_pump"),
                FabricBlockEntityTypeBuilder.create(TransferPumpBlockEntity::new, TRANSFER_PUMP).build());
        PumpsBlockEntities.COMPACT_REFINERY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("compact_refinery"),
                FabricBlockEntityTypeBuilder.create(CompactRefineryBlockEntity::new, COMPACT_REFINERY).build());
        PumpsBlockEntities.FUEL_PUMP = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("fuel_pump"),
                FabricBlockEntityTypeBuilder.create(FuelPumpBlockEntity::new, FUEL_PUMP).build());
    }

    /** A gasoline or diesel can holding ml. */
    public static ItemStack canFor(FuelType fuel, int ml) {
        ItemStack stack = new ItemStack(fuel == FuelType.GASOLINE ? GASOLINE_JERRY_CAN : DIESEL_JERRY_CAN);
        FuelCanItem.setAmount(stack, ml);
        return stack;
    }

    public static ItemStack crudeCanFor(int ml) {
        ItemStack stack = new ItemStack(CRUDE_OIL_JERRY_CAN);
        CrudeOilCanItem.setAmount(stack, ml);
        return stack;
    }

    private static Item.Properties properties(String path) {
        return new Item.Properties().stacksTo(1).setId(ResourceKey.create(Registries.ITEM, id(path)));
    }

    private static <T extends Item> T item(String path, T item) {
        return Registry.register(BuiltInRegistries.ITEM, id(path), item);
    }

    private static BlockBehaviour.Properties blockProperties(String path) {
        return BlockBehaviour.Properties.of().strength(2.0F, 6.0F).setId(ResourceKey.create(Registries.BLOCK, id(path)));
    }

    private static <T extends Block> T block(String path, T block) {
        Registry.register(BuiltInRegistries.BLOCK, id(path), block);
        item(path, new BlockItem(block, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id(path)))
                .useBlockDescriptionPrefix()));
        return block;
    }
}
