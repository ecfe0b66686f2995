// Stand-in for Minecraft's BlockOutlineRenderState: the outline of the targeted block in a frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.shapes.VoxelShape;

public record BlockOutlineRenderState(BlockPos pos, VoxelShape shape, boolean highContrast) {
}
