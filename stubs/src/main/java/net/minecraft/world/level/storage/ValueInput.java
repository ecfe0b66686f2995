// Stand-in for Minecraft's ValueInput: keyed reading of saved data (see TagValueInput).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

/**
 * Declares only part of Minecraft's ValueInput reading methods.
 */
public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    ValueInputList childrenListOrEmpty(String key);

    boolean getBooleanOr(String key, boolean fallback);

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    String getStringOr(String key, String fallback);

    interface ValueInputList extends Iterable<ValueInput> {
    }
}
