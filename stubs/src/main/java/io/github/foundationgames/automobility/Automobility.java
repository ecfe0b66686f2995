// Stand-in for Automobility's mod initializer: registers its engines, frames, wheels, items, entities and blocks.
package io.github.foundationgames.automobility;

import io.github.foundationgames.automobility.automobile.AutomobileData;
import io.github.foundationgames.automobility.automobile.AutomobileEngine;
import io.github.foundationgames.automobility.automobile.AutomobileFrame;
import io.github.foundationgames.automobility.automobile.AutomobileWheel;
import io.github.foundationgames.automobility.automobile.WheelBase;
import io.github.foundationgames.automobility.block.AutomobileAssemblerBlock;
import io.github.foundationgames.automobility.block.AutomobilityBlocks;
import io.github.foundationgames.automobility.block.entity.AutomobileAssemblerBlockEntity;
import io.github.foundationgames.automobility.entity.AutomobileEntity;
import io.github.foundationgames.automobility.entity.AutomobilityEntities;
import io.github.foundationgames.automobility.entity.HitboxEntity;
import io.github.foundationgames.automobility.item.AutomobileComponentItem;
import io.github.foundationgames.automobility.item.AutomobileEngineItem;
import io.github.foundationgames.automobility.item.AutomobileItem;
import io.github.foundationgames.automobility.item.AutomobilityItems;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Automobility implements ModInitializer {
    public static final String MOD_ID = "automobility";
    private static boolean initialized;

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        if (initialized) return;
        initialized = true;
        registerComponents();

        AutomobilityItems.COMPONENT_ENGINE.set(component("engine"));
        AutomobilityItems.COMPONENT_FRAME.set(component("frame"));
        AutomobilityItems.COMPONENT_WHEEL.set(component("wheel"));
        AutomobilityItems.COMPONENT_AUTOMOBILE_DATA.set(component("automobile_data"));

        AutomobilityItems.AUTOMOBILE_ENGINE.set(item("automobile_engine", new AutomobileEngineItem(properties("automobile_engine"))));
        AutomobilityItems.AUTOMOBILE_FRAME.set(item("automobile_frame", new AutomobileComponentItem<>(
                properties("automobile_frame"), AutomobilityItems.COMPONENT_FRAME, AutomobileFrame.BOOTSTRAP)));
        AutomobilityItems.AUTOMOBILE_WHEEL.set(item("automobile_wheel", new AutomobileComponentItem<>(
                properties("automobile_wheel"), AutomobilityItems.COMPONENT_WHEEL, AutomobileWheel.BOOTSTRAP)));
        AutomobilityItems.AUTOMOBILE.set(item("automobile", new AutomobileItem(properties("automobile").stacksTo(1))));

        AutomobilityEntities.AUTOMOBILE.set(Registry.register(BuiltInRegistries.ENTITY_TYPE, id("automobile"),
                EntityType.Builder.<AutomobileEntity>of(AutomobileEntity::new, MobCategory.MISC)
                        .build(ResourceKey.create(Registries.ENTITY_TYPE, id("automobile")))));
        AutomobilityEntities.HITBOX.set(Registry.register(BuiltInRegistries.ENTITY_TYPE, id("hitbox"),
                EntityType.Builder.<HitboxEntity>of(HitboxEntity::new, MobCategory.MISC)
                        .build(ResourceKey.create(Registries.ENTITY_TYPE, id("hitbox")))));

        // The automobile assembler is the only block this stub registers, whereas Automobility
        // also adds track blocks such as dash panels, slopes and launch gel.
        var assembler = Registry.register(BuiltInRegistries.BLOCK, id("automobile_assembler"),
                new AutomobileAssemblerBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)
                        .setId(ResourceKey.create(Registries.BLOCK, id("automobile_assembler")))));
        AutomobilityBlocks.AUTOMOBILE_ASSEMBLER.set(assembler);
        AutomobilityBlocks.AUTOMOBILE_ASSEMBLER_ENTITY.set(Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                id("automobile_assembler"),
                FabricBlockEntityTypeBuilder.create(AutomobileAssemblerBlockEntity::new, assembler).build()));
        AutomobilityItems.AUTOMOBILE_ASSEMBLER.set(item("automobile_assembler", new BlockItem(assembler,
                properties("automobile_assembler").useBlockDescriptionPrefix())));
    }

    /** The built-in parts: an iron engine, a standard four-wheel frame and standard wheels. */
    private static void registerComponents() {
        AutomobileEngine.BOOTSTRAP.register(id("iron"), AutomobileEngine.of(0.5F, 0.6F, () -> null,
                AutomobileEngine.model(id("textures/entity/automobile/engine/iron.png"), id("engine/iron"))));
        AutomobileEngine.BOOTSTRAP.register(id("stone"), AutomobileEngine.of(0.3F, 0.4F, () -> null,
                AutomobileEngine.model(id("textures/entity/automobile/engine/stone.png"), id("engine/stone"))));
        AutomobileFrame.BOOTSTRAP.register(id("standard"), new AutomobileFrame(1.0F, new AutomobileFrame.FrameModel(
                id("frame/standard"), new WheelBase(
                        new WheelBase.WheelPos(12, -8, 1.0F, 0.0F, WheelBase.WheelEnd.FRONT, WheelBase.WheelSide.LEFT),
                        new WheelBase.WheelPos(12, 8, 1.0F, 180.0F, WheelBase.WheelEnd.FRONT, WheelBase.WheelSide.RIGHT),
                        new WheelBase.WheelPos(-12, -8, 1.0F, 0.0F, WheelBase.WheelEnd.BACK, WheelBase.WheelSide.LEFT),
                        new WheelBase.WheelPos(-12, 8, 1.0F, 180.0F, WheelBase.WheelEnd.BACK, WheelBase.WheelSide.RIGHT)))));
        AutomobileWheel.BOOTSTRAP.register(id("standard"), new AutomobileWheel(1.0F,
                new AutomobileWheel.WheelModel(3.0F, id("wheel/standard"))));
    }

    private static <T> DataComponentType<T> component(String path) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, id(path), DataComponentType.<T>builder().build());
    }

    private static Item.Properties properties(String path) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id(path)));
    }

    private static <T extends Item> T item(String path, T item) {
        return Registry.register(BuiltInRegistries.ITEM, id(path), item);
    }

    /** Prefab data for a car built from the built-in parts with the given engine. */
    public static AutomobileData prefab(Identifier engine) {
        return new AutomobileData(AutomobileData.DEFAULT.frame(), AutomobileData.DEFAULT.wheel(),
                ResourceKey.create(AutomobileEngine.REGISTRY, engine));
    }
}
