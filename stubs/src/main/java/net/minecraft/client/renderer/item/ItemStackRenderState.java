// Stand-in for Minecraft's ItemStackRenderState: the layers an item model produced; submits the special ones.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;

import org.joml.Matrix4fc;

public class ItemStackRenderState {
    private final List<LayerRenderState> layers = new ArrayList<>();

    public void clear() {
        layers.clear();
    }

    public LayerRenderState newLayer() {
        LayerRenderState layer = new LayerRenderState();
        layers.add(layer);
        return layer;
    }

    public void submit(PoseStack pose, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
                       int outlineColor) {
        for (LayerRenderState layer : layers) layer.submit(pose, collector, lightCoords, overlayCoords, outlineColor);
    }

    public static final class LayerRenderState {
        private SpecialModelRenderer<Object> specialRenderer;
        private Object argument;
        private Matrix4fc transformation;

        @SuppressWarnings("unchecked")
        public <T> void setupSpecialModel(SpecialModelRenderer<T> renderer, T argument, Matrix4fc transformation) {
            this.specialRenderer = (SpecialModelRenderer<Object>) renderer;
            this.argument = argument;
            this.transformation = transformation;
        }

        void submit(PoseStack pose, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
                    int outlineColor) {
            // Layers without a special renderer draw nothing in this stub, unlike the game, whose
            // layers also submit their baked item quads.
            if (specialRenderer == null) return;
            pose.pushPose();
            if (transformation != null) pose.last().pose().mul(transformation);
            specialRenderer.submit(argument, pose, collector, lightCoords, overlayCoords, false, outlineColor);
            pose.popPose();
        }
    }
}
