// Stand-in for Minecraft's DataComponents: the item component types the mod and the stand-ins use.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", b -> b.persistent(CustomData.CODEC));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", b -> b.persistent(Codec.intRange(1, 99)));
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data", b -> b.persistent(CustomData.CODEC));
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = register("block_state",
            b -> b.persistent(BlockItemStateProperties.CODEC));

    private DataComponents() {}

    /**
     * Only persistent codecs are set in this stub, while Minecraft also gives each of these four
     * types a network stream codec so it is synced to clients.
     */
    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> setup) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name),
                setup.apply(DataComponentType.builder()).build());
    }
}
