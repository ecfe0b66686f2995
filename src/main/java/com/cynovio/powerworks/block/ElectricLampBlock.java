/*
 * Registers a LAMP-kind power node whose only block state property is LIT, which starts false.
 */
package com.cynovio.powerworks.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** LV lamp that lights while the network serves its demand; the network sets LIT. */
public final class ElectricLampBlock extends PowerNodeBlock {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public ElectricLampBlock(BlockBehaviour.Properties properties) {
        super(properties, Kind.LAMP);
        // The block starts unlit. This relies on createBlockStateDefinition having already added
        // LIT while the superclass constructor built stateDefinition.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The base block adds no properties, so LIT is the only one, and the constructor's
        // setValue(LIT) depends on it.
        builder.add(LIT);
    }
}
