// Stand-in for Minecraft's BlockEntityRenderState: per-frame data of one block entity.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderState {
    /** Full block and sky light: no light engine runs here. */
    public static final int FULL_BRIGHT = 0x00F000F0;
    public int lightCoords;

    public static void extractBase(BlockEntity blockEntity, BlockEntityRenderState state,
                                   ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        state.lightCoords = FULL_BRIGHT;
    }
}
