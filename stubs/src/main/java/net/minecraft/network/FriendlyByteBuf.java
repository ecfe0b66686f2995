// Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer with the host's typed reads and writes.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public class FriendlyByteBuf {
    public static final int DEFAULT_MAX_STRING_LENGTH = 32767;

    private final Storage s;

    public FriendlyByteBuf() { this(new Storage(new byte[64], 0)); }

    /** A buffer to read the given bytes from. */
    public FriendlyByteBuf(byte[] bytes) { this(new Storage(bytes.clone(), bytes.length)); }

    /** A view on the same bytes and indices as source (like wrapping the same netty buffer). */
    public FriendlyByteBuf(FriendlyByteBuf source) { this(source.s); }

    private FriendlyByteBuf(Storage s) { this.s = s; }

    private static final class Storage {
        byte[] data;
        int readerIndex;
        int writerIndex;

        Storage(byte[] data, int writerIndex) {
            this.data = data;
            this.writerIndex = writerIndex;
        }
    }

    // --- raw buffer ---

    public int readerIndex() { return s.readerIndex; }
    public FriendlyByteBuf readerIndex(int i) { s.readerIndex = i; return this; }
    public int writerIndex() { return s.writerIndex; }
    public FriendlyByteBuf writerIndex(int i) { s.writerIndex = i; return this; }
    public int readableBytes() { return s.writerIndex - s.readerIndex; }
    public boolean isReadable() { return s.writerIndex > s.readerIndex; }
    public boolean isReadable(int n) { return s.writerIndex - s.readerIndex >= n; }
    public FriendlyByteBuf clear() { s.readerIndex = s.writerIndex = 0; return this; }
    public FriendlyByteBuf skipBytes(int n) { need(n); s.readerIndex += n; return this; }

    /** The readable bytes, copied. */
    public byte[] toByteArray() { return Arrays.copyOfRange(s.data, s.readerIndex, s.writerIndex); }

    private void ensure(int n) {
        if (s.writerIndex + n > s.data.length) s.data = Arrays.copyOf(s.data, Math.max(s.data.length * 2, s.writerIndex + n));
    }

    private void need(int n) {
        if (s.readerIndex + n > s.writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + s.readerIndex + ") + length(" + n + ") exceeds writerIndex(" + s.writerIndex + ")");
        }
    }

    public FriendlyByteBuf writeByte(int v) { ensure(1); s.data[s.writerIndex++] = (byte) v; return this; }
    public byte readByte() { need(1); return s.data[s.readerIndex++]; }
    public short readUnsignedByte() { return (short) (readByte() & 0xFF); }
    public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }
    public FriendlyByteBuf writeShort(int v) { writeByte(v >> 8); return writeByte(v); }
    public short readShort() { return (short) ((readUnsignedByte() << 8) | readUnsignedByte()); }
    public int readUnsignedShort() { return readShort() & 0xFFFF; }
    public FriendlyByteBuf writeInt(int v) { writeShort(v >> 16); return writeShort(v); }
    public int readInt() { return (readUnsignedShort() << 16) | readUnsignedShort(); }
    public FriendlyByteBuf writeLong(long v) { writeInt((int) (v >> 32)); return writeInt((int) v); }
    public long readLong() { return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL); }
    public FriendlyByteBuf writeFloat(float v) { return writeInt(Float.floatToIntBits(v)); }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }
    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToLongBits(v)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, s.data, s.writerIndex, bytes.length);
        s.writerIndex += bytes.length;
        return this;
    }

    public FriendlyByteBuf readBytes(byte[] dst) {
        need(dst.length);
        System.arraycopy(s.data, s.readerIndex, dst, 0, dst.length);
        s.readerIndex += dst.length;
        return this;
    }

    // --- host encodings ---

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        return writeByte(v);
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalStateException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeVarLong(long v) {
        while ((v & ~0x7FL) != 0) {
            writeByte((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        return writeByte((int) v);
    }

    public long readVarLong() {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new IllegalStateException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, DEFAULT_MAX_STRING_LENGTH); }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int maxBytes = maxLength * 3;
        if (bytes.length > maxBytes) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxBytes + ")");
        }
        writeVarInt(bytes.length);
        return writeBytes(bytes);
    }

    public String readUtf() { return readUtf(DEFAULT_MAX_STRING_LENGTH); }

    public String readUtf(int maxLength) {
        int maxBytes = maxLength * 3;
        int length = readVarInt();
        if (length > maxBytes) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
        }
        if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        need(length);
        String text = new String(s.data, s.readerIndex, length, StandardCharsets.UTF_8);
        s.readerIndex += length;
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }

    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) { return writeLong(pos.asLong()); }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }

    public FriendlyByteBuf writeIdentifier(Identifier id) { return writeUtf(id.toString()); }
    public Identifier readIdentifier() { return Identifier.parse(readUtf(DEFAULT_MAX_STRING_LENGTH)); }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        return writeBytes(bytes);
    }

    public byte[] readByteArray() { return readByteArray(readableBytes()); }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length > maxLength) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] out = new byte[length];
        readBytes(out);
        return out;
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int v : values) writeVarInt(v);
        return this;
    }

    public int[] readVarIntArray() {
        int[] out = new int[readVarInt()];
        for (int i = 0; i < out.length; i++) out[i] = readVarInt();
        return out;
    }

    public FriendlyByteBuf writeNbt(Tag tag) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            NbtIo.writeAnyTag(tag == null ? net.minecraft.nbt.EndTag.INSTANCE : tag, new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to write NBT", e);
        }
        return writeBytes(bytes.toByteArray());
    }

    public CompoundTag readNbt() {
        Tag tag = readAnyNbt();
        if (tag == null || tag instanceof CompoundTag) return (CompoundTag) tag;
        throw new IllegalStateException("Not a compound tag: " + tag);
    }

    public Tag readAnyNbt() {
        ByteArrayInputStream in = new ByteArrayInputStream(s.data, s.readerIndex, readableBytes());
        int before = in.available();
        try {
            Tag tag = NbtIo.readAnyTag(new DataInputStream(in));
            s.readerIndex += before - in.available();
            return tag.getId() == Tag.TAG_END ? null : tag;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read NBT", e);
        }
    }

    public <T> void writeCollection(Collection<T> values, BiConsumer<? super FriendlyByteBuf, T> writer) {
        writeVarInt(values.size());
        for (T v : values) writer.accept(this, v);
    }

    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, Function<? super FriendlyByteBuf, T> reader) {
        int n = readVarInt();
        C out = factory.apply(n);
        for (int i = 0; i < n; i++) out.add(reader.apply(this));
        return out;
    }

    public <T> List<T> readList(Function<? super FriendlyByteBuf, T> reader) { return readCollection(ArrayList::new, reader); }

    public <T> void writeOptional(Optional<T> value, BiConsumer<? super FriendlyByteBuf, T> writer) {
        writeBoolean(value.isPresent());
        value.ifPresent(v -> writer.accept(this, v));
    }

    public <T> Optional<T> readOptional(Function<? super FriendlyByteBuf, T> reader) {
        return readBoolean() ? Optional.of(reader.apply(this)) : Optional.empty();
    }

    public <T> void writeNullable(T value, BiConsumer<? super FriendlyByteBuf, T> writer) {
        writeBoolean(value != null);
        if (value != null) writer.accept(this, value);
    }

    public <T> T readNullable(Function<? super FriendlyByteBuf, T> reader) { return readBoolean() ? reader.apply(this) : null; }
}
