// Stand-in for Minecraft's ModelFeatureRenderer (only its crumbling overlay type is used; no block is breaking here).
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public static final class CrumblingOverlay {
    }
}
