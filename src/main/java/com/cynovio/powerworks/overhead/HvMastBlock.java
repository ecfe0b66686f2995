package com.cynovio.powerworks.overhead;

import com.cynovio.powerworks.block.PowerNodeBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** HV pole segment: a plain HV conductor on the shared energy node type. */
public final class HvMastBlock extends PowerNodeBlock {
    public HvMastBlock(BlockBehaviour.Properties properties) {
        super(properties, Kind.HV_MAST);
    }
}
