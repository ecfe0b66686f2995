// Stand-in for Minecraft's StringTag: a string NBT value.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public StringTag copy() { return this; }

    @Override public String toString() {
        // Always double quotes, unlike Minecraft's quote choice.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
