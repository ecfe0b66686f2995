// Stand-in for Minecraft's TagValueInput: a ValueInput reading a CompoundTag through NbtOps.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    /**
     * The lookup provider is ignored, and reads go through plain NbtOps with no registry context,
     * whereas Minecraft's reads are registry-aware.
     */
    public static ValueInput create(HolderLookup.Provider lookup, CompoundTag tag) { return new TagValueInput(tag); }

    public static ValueInput create(CompoundTag tag) { return new TagValueInput(tag); }

    @Override public <T> Optional<T> read(String key, Codec<T> codec) { return tag.read(key, codec); }

    @Override
    public ValueInputList childrenListOrEmpty(String key) {
        List<ValueInput> children = new ArrayList<>();
        for (Tag entry : tag.getList(key).orElseGet(ListTag::new))
            if (entry instanceof CompoundTag compound) children.add(new TagValueInput(compound));
        return children::iterator;
    }

    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }

    @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }

    @Override public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }

    @Override public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }

    @Override public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }

    @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
}
