// Stand-in for Minecraft's ItemStack: a stack of items with a count and data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class ItemStack implements DataComponentGetter {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    public static final Codec<ItemStack> OPTIONAL_CODEC =
            CompoundTag.CODEC.xmap(ItemStack::fromTag, ItemStack::toTag);
    /**
     * CODEC is the same codec as OPTIONAL_CODEC here, so it accepts empty stacks and writes them
     * as an empty tag; in Minecraft only OPTIONAL_CODEC allows an empty stack.
     */
    public static final Codec<ItemStack> CODEC = OPTIONAL_CODEC;

    private final Item item;
    private int count;
    // Changes against the item's default components; Optional.empty() marks a removed component.
    private final Map<DataComponentType<?>, Optional<?>> patch = new HashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void consume(int amount, LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.hasInfiniteMaterials()) shrink(amount);
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    public int getMaxStackSize() {
        Integer size = get(DataComponents.MAX_STACK_SIZE);
        return size == null ? 1 : size;
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (item == null) return null;
        Optional<?> changed = patch.get(type);
        if (changed != null) return (T) changed.orElse(null);
        return (T) item.components().get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (item == null) return null;
        T old = (T) get(type);
        if (value == null) return remove(type);
        if (Objects.equals(value, item.components().get(type))) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return old;
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        if (item == null) return null;
        T old = (T) get(type);
        if (item.components().containsKey(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return old;
    }

    public InteractionResult useOn(UseOnContext context) {
        // Delegates straight to the item; Minecraft's version also applies adventure-mode
        // placement checks and awards the item-used statistic on success.
        return getItem().useOn(context);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public Component getHoverName() {
        return getItem().getName(this);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // {id, count, components:{<type id>: <encoded value>}}; an empty stack is an empty tag.
    private CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        if (isEmpty()) return tag;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag components = new CompoundTag();
        for (var entry : patch.entrySet()) {
            String key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey()).toString();
            if (entry.getValue().isEmpty()) components.put("!" + key, new CompoundTag());
            else components.put(key, encode(entry.getKey(), entry.getValue().get()));
        }
        if (!components.isEmpty()) tag.put("components", components);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(DataComponentType<T> type, Object value) {
        return type.codecOrThrow().encodeStart(NbtOps.INSTANCE, (T) value).getOrThrow();
    }

    private static ItemStack fromTag(CompoundTag tag) {
        String id = tag.getStringOr("id", "");
        if (id.isEmpty()) return EMPTY;
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        ItemStack stack = new ItemStack(item, tag.getIntOr("count", 1));
        CompoundTag components = tag.getCompoundOrEmpty("components");
        for (String key : components.keySet()) {
            boolean removed = key.startsWith("!");
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(
                    Identifier.parse(removed ? key.substring(1) : key));
            if (type == null) continue;
            if (removed) stack.patch.put(type, Optional.empty());
            else stack.patch.put(type, Optional.of(type.codecOrThrow().parse(NbtOps.INSTANCE, components.get(key)).getOrThrow()));
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
