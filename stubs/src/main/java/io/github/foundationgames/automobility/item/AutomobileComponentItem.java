// Stand-in for Automobility's component items (frame, wheel, engine): an item naming one registered component.
package io.github.foundationgames.automobility.item;

import io.github.foundationgames.automobility.util.ComponentRegistry;
import io.github.foundationgames.automobility.util.Eventual;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AutomobileComponentItem<T> extends Item {
    private final Eventual<DataComponentType<ResourceKey<T>>> component;
    private final ComponentRegistry<T> components;

    public AutomobileComponentItem(Properties properties, Eventual<DataComponentType<ResourceKey<T>>> component,
            ComponentRegistry<T> components) {
        super(properties);
        this.component = component;
        this.components = components;
    }

    public ItemStack createStack(ResourceKey<T> key) {
        ItemStack stack = new ItemStack(this);
        stack.set(component.require(), key);
        return stack;
    }

    /**
     * The registries argument is ignored in this stub, and the holder comes from the component
     * registry given to the constructor.
     */
    public Holder<T> lookupComponent(ItemStack stack, RegistryAccess registries) {
        ResourceKey<T> key = stack.get(component.require());
        return components.holder(key == null ? null : key.identifier());
    }
}
