// Stand-in for Minecraft's ValueOutput: keyed writing of saved data (see TagValueOutput).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/**
 * Declares only part of Minecraft's ValueOutput writing methods.
 */
public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    ValueOutputList childrenList(String key);

    void discard(String key);

    interface ValueOutputList {
        ValueOutput addChild();
    }
}
