// Stand-in for Minecraft's BlockItemStateProperties: the block_state item component, property names to values.
package net.minecraft.world.item.component;

import java.util.Map;

import com.mojang.serialization.Codec;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final Codec<BlockItemStateProperties> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .xmap(BlockItemStateProperties::new, BlockItemStateProperties::properties);
}
