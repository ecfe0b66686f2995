// Stand-in for Minecraft's BuiltInRegistries: the static registries (real maps; Blocks/Items register vanilla entries).
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/**
 * Holds only these registries and has no bootstrap or freeze step, whereas Minecraft's class
 * declares many more and freezes them after bootstrap.
 */
public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(Registries.ROOT);
    public static final DefaultedRegistry<Block> BLOCK = defaulted(Registries.BLOCK, "air");
    public static final DefaultedRegistry<Item> ITEM = defaulted(Registries.ITEM, "air");
    public static final DefaultedRegistry<Fluid> FLUID = defaulted(Registries.FLUID, "empty");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = simple(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<EntityType<?>> ENTITY_TYPE = simple(Registries.ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = simple(Registries.MENU);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = simple(Registries.CREATIVE_MODE_TAB);
    public static final Registry<SoundEvent> SOUND_EVENT = simple(Registries.SOUND_EVENT);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = simple(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = simple(Registries.PARTICLE_TYPE);

    private BuiltInRegistries() {}

    private static <T> Registry<T> simple(ResourceKey<Registry<T>> key) {
        return root(new MappedRegistry<>(key));
    }

    private static <T> DefaultedRegistry<T> defaulted(ResourceKey<Registry<T>> key, String defaultPath) {
        return root(new MappedRegistry<>(key, Identifier.withDefaultNamespace(defaultPath)));
    }

    private static <T> MappedRegistry<T> root(MappedRegistry<T> registry) {
        ((MappedRegistry<Registry<?>>) REGISTRY).register(ResourceKey.create(Registries.ROOT, registry.key().identifier()), registry);
        return registry;
    }
}
