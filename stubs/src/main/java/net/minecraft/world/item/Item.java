// Stand-in for Minecraft's Item: an item kind.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final Map<DataComponentType<?>, Object> components;
    private final String descriptionId;

    public Item(Properties properties) {
        this.components = new HashMap<>(properties.components);
        if (properties.id == null) throw new IllegalStateException("Item id not set");
        var id = properties.id.identifier();
        this.descriptionId = (properties.blockPrefix ? "block." : "item.") + id.getNamespace() + "."
                + id.getPath().replace('/', '.');
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public Map<DataComponentType<?>, Object> components() {
        return components;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getName() {
        return Component.translatable(descriptionId);
    }

    public Component getName(ItemStack stack) {
        // Ignores the stack, so an item_name component on it changes nothing here; Minecraft reads
        // the name from the stack's item_name component.
        return getName();
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        return descriptionId;
    }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new HashMap<>();
        private ResourceKey<Item> id;
        private boolean blockPrefix;

        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, 64);
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockPrefix = true;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }
}
