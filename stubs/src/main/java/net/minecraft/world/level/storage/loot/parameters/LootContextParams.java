// Stand-in for Minecraft's LootContextParams: keys of the inputs of a block loot roll.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class LootContextParams {
    public static final LootContextParam<BlockEntity> BLOCK_ENTITY = new LootContextParam<>();

    private LootContextParams() {}
}
