/*
 * Converts a BoundedDrainageJob.Snapshot to and from a CompoundTag. Each snapshot field is written
 * under a fixed key. On read, any tag whose key set, schema number, tag types or array lengths do
 * not match exactly is rejected with IllegalArgumentException. Reading rebuilds bounds and intake
 * first, because the bounds volume fixes the required length of the per-cell arrays. Every private
 * lookup goes through one type check, so a wrong tag type fails with a message naming the key
 * instead of a cast error.
 */
package com.cynovio.powerworks.water;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.storage.ValueInput;

/** Strict NBT serializer for bounded drainage job snapshots. */
public final class DrainageJobNbt {
    public static final String KEY = "DrainageJob";
    /**
     * Written as "Schema", and read accepts only this exact value, so changing it makes every
     * previously written tag unreadable.
     */
    public static final int FORMAT = 1;

    /**
     * read requires the tag's key set to equal this set exactly, so one extra or one missing key
     * rejects the whole tag. Any key added in write must also be added here, or every written tag
     * fails to read.
     */
    private static final Set<String> FIELDS = Set.of(
            "Schema", "JobMost", "JobLeast", "Bounds", "Intake", "Revision", "LastTick", "State",
            "Observed", "Parents", "Connected", "Removals", "Frontier", "VerificationCursor",
            "SweepFlags", "FirstDryTick");

    private DrainageJobNbt() {
    }

    public static CompoundTag write(BoundedDrainageJob.Snapshot snapshot) {
        Objects.requireNonNull(snapshot);
        CompoundTag tag = new CompoundTag();
        BoundedDrainageJob.Bounds bounds = snapshot.bounds();
        BoundedDrainageJob.Point intake = snapshot.intake();
        tag.putInt("Schema", FORMAT);
        tag.putLong("JobMost", snapshot.jobId().getMostSignificantBits());
        tag.putLong("JobLeast", snapshot.jobId().getLeastSignificantBits());
        tag.putIntArray("Bounds", new int[] {
                bounds.min().x(), bounds.min().y(), bounds.min().z(),
                bounds.max().x(), bounds.max().y(), bounds.max().z()});
        tag.putIntArray("Intake", new int[] {intake.x(), intake.y(), intake.z()});
        tag.putLong("Revision", snapshot.revision());
        tag.putLong("LastTick", snapshot.lastTick());
        // Stored as the enum ordinal, so reordering or inserting State constants changes the
        // meaning of saved values; read only range-checks the number.
        tag.putInt("State", snapshot.state().ordinal());
        tag.putByteArray("Observed", snapshot.observed());
        tag.putIntArray("Parents", snapshot.parents());
        boolean[] connected = snapshot.connected();
        // One byte per cell rather than bit packing: {true, false, true} becomes {1, 0, 1}, and
        // read rejects any byte other than 0 or 1.
        byte[] packedConnected = new byte[connected.length];
        for (int i = 0; i < packedConnected.length; i++) {
            packedConnected[i] = (byte) (connected[i] ? 1 : 0);
        }
        tag.putByteArray("Connected", packedConnected);
        tag.putByteArray("Removals", snapshot.removals());
        tag.putIntArray("Frontier", snapshot.frontier());
        tag.putInt("VerificationCursor", snapshot.verificationCursor());
        tag.putInt("SweepFlags", snapshot.sweepFlags());
        tag.putLong("FirstDryTick", snapshot.firstDryTick());
        return tag;
    }

    public static BoundedDrainageJob.Snapshot read(CompoundTag tag) {
        Objects.requireNonNull(tag);
        // The key set check runs before any field is parsed, so unknown or missing keys fail here;
        // the Schema lookup also fails if Schema is not an int tag.
        if (!tag.keySet().equals(FIELDS) || integer(tag, "Schema") != FORMAT) {
            throw new IllegalArgumentException("Unknown or incomplete drainage snapshot format");
        }
        int[] boundsData = ints(tag, "Bounds", 6, 6);
        int[] intakeData = ints(tag, "Intake", 3, 3);
        BoundedDrainageJob.Bounds bounds = new BoundedDrainageJob.Bounds(point(boundsData, 0), point(boundsData, 3));
        BoundedDrainageJob.Point intake = point(intakeData, 0);
        bounds.validateIntake(intake);
        // The volume sets the exact length required of Observed, Removals, Connected and Parents,
        // while Frontier may hold anywhere from zero to volume entries.
        int volume = bounds.volume();
        int stateOrdinal = integer(tag, "State");
        // Guards the values()[stateOrdinal] lookup below against a negative or too-large saved
        // ordinal.
        if (stateOrdinal < 0 || stateOrdinal >= BoundedDrainageJob.State.values().length) {
            throw new IllegalArgumentException("Unknown drainage state");
        }
        byte[] observed = bytes(tag, "Observed", volume);
        byte[] removals = bytes(tag, "Removals", volume);
        byte[] packedConnected = bytes(tag, "Connected", volume);
        int[] parents = ints(tag, "Parents", volume, volume);
        int[] frontier = ints(tag, "Frontier", 0, volume);
        for (byte packed : packedConnected) {
            if (packed != 0 && packed != 1) {
                throw new IllegalArgumentException("Invalid drainage connectivity byte");
            }
        }
        boolean[] connected = new boolean[volume];
        for (int i = 0; i < volume; i++) {
            connected[i] = packedConnected[i] == 1;
        }
        return new BoundedDrainageJob.Snapshot(FORMAT, new UUID(number(tag, "JobMost"), number(tag, "JobLeast")),
                bounds, intake, number(tag, "Revision"), number(tag, "LastTick"),
                BoundedDrainageJob.State.values()[stateOrdinal], observed, parents, connected, removals, frontier,
                integer(tag, "VerificationCursor"), integer(tag, "SweepFlags"), number(tag, "FirstDryTick"));
    }

    /**
     * Reads the key as a raw Dynamic through Codec.PASSTHROUGH and requires the wrapped value to
     * be an NBT int tag. A missing key and a ValueInput whose underlying value is not an int Tag
     * both throw IllegalArgumentException.
     */
    public static int integer(ValueInput input, String key) {
        Object value = ((Dynamic<?>) input.read(key, Codec.PASSTHROUGH).orElseThrow(
                () -> new IllegalArgumentException("Missing drainage field " + key))).getValue();
        if (!(value instanceof Tag nbt) || nbt.getId() != Tag.TAG_INT) {
            throw new IllegalArgumentException("Wrong drainage field type " + key);
        }
        return nbt.asInt().orElseThrow();
    }

    /**
     * A null result for an absent key and a wrong tag id both throw. The casts in bytes and ints
     * rely on this id check.
     */
    private static Tag typed(CompoundTag tag, String key, byte id) {
        Tag value = tag.get(key);
        if (value == null || value.getId() != id) {
            throw new IllegalArgumentException("Wrong drainage field type " + key);
        }
        return value;
    }

    private static int integer(CompoundTag tag, String key) {
        return typed(tag, key, Tag.TAG_INT).asInt().orElseThrow();
    }

    private static long number(CompoundTag tag, String key) {
        return typed(tag, key, Tag.TAG_LONG).asLong().orElseThrow();
    }

    private static byte[] bytes(CompoundTag tag, String key, int expectedLength) {
        ByteArrayTag value = (ByteArrayTag) typed(tag, key, Tag.TAG_BYTE_ARRAY);
        if (value.size() != expectedLength) throw new IllegalArgumentException("Wrong drainage array length " + key);
        return value.getAsByteArray();
    }

    /**
     * Both bounds are inclusive; passing equal minimum and maximum, as Bounds (6, 6) does, demands
     * an exact length.
     */
    private static int[] ints(CompoundTag tag, String key, int minimum, int maximum) {
        IntArrayTag value = (IntArrayTag) typed(tag, key, Tag.TAG_INT_ARRAY);
        if (value.size() < minimum || value.size() > maximum) {
            throw new IllegalArgumentException("Wrong drainage array length " + key);
        }
        return value.getAsIntArray();
    }

    /**
     * Reads three consecutive ints starting at offset; on the six-int Bounds array, offset 0 gives
     * the min corner and offset 3 the max corner.
     */
    private static BoundedDrainageJob.Point point(int[] data, int offset) {
        return new BoundedDrainageJob.Point(data[offset], data[offset + 1], data[offset + 2]);
    }
}
