// Stand-in for Minecraft's NbtIo: binary NBT (type id + unnamed payload, as sent over the network).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {}

    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) writePayload(tag, out);
    }

    public static Tag readAnyTag(DataInput in) throws IOException {
        byte id = in.readByte();
        return id == Tag.TAG_END ? EndTag.INSTANCE : readPayload(id, in, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case ByteTag t -> out.writeByte(t.value());
            case ShortTag t -> out.writeShort(t.value());
            case IntTag t -> out.writeInt(t.value());
            case LongTag t -> out.writeLong(t.value());
            case FloatTag t -> out.writeFloat(t.value());
            case DoubleTag t -> out.writeDouble(t.value());
            case StringTag t -> out.writeUTF(t.value());
            case ByteArrayTag t -> {
                out.writeInt(t.size());
                out.write(t.getAsByteArray());
            }
            case IntArrayTag t -> {
                out.writeInt(t.size());
                for (int v : t.getAsIntArray()) out.writeInt(v);
            }
            case LongArrayTag t -> {
                out.writeInt(t.size());
                for (long v : t.getAsLongArray()) out.writeLong(v);
            }
            case ListTag t -> {
                byte type = t.isEmpty() ? Tag.TAG_END : t.get(0).getId();
                boolean mixed = t.stream().anyMatch(e -> e.getId() != type);
                if (mixed) {
                    out.writeByte(Tag.TAG_COMPOUND);
                    out.writeInt(t.size());
                    for (Tag e : t) {
                        CompoundTag wrap = new CompoundTag();
                        wrap.put("", e);
                        writePayload(wrap, out);
                    }
                } else {
                    out.writeByte(type);
                    out.writeInt(t.size());
                    for (Tag e : t) writePayload(e, out);
                }
            }
            case CompoundTag t -> {
                for (String key : t.keySet()) {
                    Tag value = t.get(key);
                    out.writeByte(value.getId());
                    out.writeUTF(key);
                    writePayload(value, out);
                }
                out.writeByte(Tag.TAG_END);
            }
            default -> throw new IOException("Cannot write tag " + tag);
        }
    }

    private static Tag readPayload(byte id, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (id) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[in.readInt()];
                for (int i = 0; i < data.length; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] data = new long[in.readInt()];
                for (int i = 0; i < data.length; i++) data[i] = in.readLong();
                return new LongArrayTag(data);
            }
            case Tag.TAG_LIST: {
                byte type = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    Tag e = readPayload(type, in, depth + 1);
                    if (e instanceof CompoundTag c && c.size() == 1 && c.contains("")) e = c.get("");
                    list.add(e);
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag tag = new CompoundTag();
                byte type;
                while ((type = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    tag.put(key, readPayload(type, in, depth + 1));
                }
                return tag;
            }
            default: throw new IOException("Invalid tag id: " + id);
        }
    }
}
