// Stand-in for Minecraft's ByteArrayTag: a byte array NBT value.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Optional;

public final class ByteArrayTag implements Tag {
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsByteArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    @Override public Optional<byte[]> asByteArray() { return Optional.of(data); }
    @Override public boolean equals(Object o) { return this == o || (o instanceof ByteArrayTag t && Arrays.equals(data, t.data)); }
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) sb.append(i > 0 ? "," : "").append(data[i]).append('B');
        return sb.append(']').toString();
    }
}
