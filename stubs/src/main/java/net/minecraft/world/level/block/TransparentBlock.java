// Stand-in for Minecraft's TransparentBlock: a full block that lets sky light through (glass).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class TransparentBlock extends Block {
    public TransparentBlock(Properties properties) { super(properties); }

    @Override protected boolean propagatesSkylightDown(BlockState state) { return true; }
}
