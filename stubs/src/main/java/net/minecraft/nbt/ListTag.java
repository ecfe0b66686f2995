// Stand-in for Minecraft's ListTag: an NBT list.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }

    ListTag(List<Tag> list) { this.list = list; }

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag copy() {
        List<Tag> out = new ArrayList<>(list.size());
        for (Tag t : list) out.add(t.copy());
        return new ListTag(out);
    }

    @Override public Optional<ListTag> asList() { return Optional.of(this); }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }
    @Override public int size() { return list.size(); }

    private Optional<Tag> at(int i) { return i >= 0 && i < list.size() ? Optional.of(list.get(i)) : Optional.empty(); }

    public Optional<CompoundTag> getCompound(int i) { return at(i).flatMap(Tag::asCompound); }
    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }
    public Optional<ListTag> getList(int i) { return at(i).flatMap(Tag::asList); }
    public ListTag getListOrEmpty(int i) { return getList(i).orElseGet(ListTag::new); }
    public Optional<String> getString(int i) { return at(i).flatMap(Tag::asString); }
    public String getStringOr(int i, String def) { return getString(i).orElse(def); }
    public Optional<Integer> getInt(int i) { return at(i).flatMap(Tag::asInt); }
    public int getIntOr(int i, int def) { return getInt(i).orElse(def); }
    public Optional<Long> getLong(int i) { return at(i).flatMap(Tag::asLong); }
    public long getLongOr(int i, long def) { return getLong(i).orElse(def); }
    public Optional<Double> getDouble(int i) { return at(i).flatMap(Tag::asDouble); }
    public double getDoubleOr(int i, double def) { return getDouble(i).orElse(def); }
    public Optional<Float> getFloat(int i) { return at(i).flatMap(Tag::asFloat); }
    public float getFloatOr(int i, float def) { return getFloat(i).orElse(def); }
    public Optional<int[]> getIntArray(int i) { return at(i).flatMap(Tag::asIntArray); }

    @Override public boolean equals(Object o) { return this == o || (o instanceof ListTag t && list.equals(t.list)); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() { return list.toString(); }
}
