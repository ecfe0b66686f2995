// Stand-in for Minecraft's ShortTag: a short NBT value.
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    @Override public byte getId() { return TAG_SHORT; }
    @Override public ShortTag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "s"; }
}
