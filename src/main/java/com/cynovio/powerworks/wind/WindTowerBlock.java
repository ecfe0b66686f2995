package com.cynovio.powerworks.wind;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Tower segment stacked between a wind base and its turbine. */
public final class WindTowerBlock extends Block {
    public WindTowerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
