// Stand-in for Minecraft's LevelRenderState: level data of a frame.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public BlockOutlineRenderState blockOutlineRenderState;
}
