// Stand-in for Minecraft's SavedDataType: id, factory and codec of a kind of saved data.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec,
        @Nullable Object dataFixType) {
}
