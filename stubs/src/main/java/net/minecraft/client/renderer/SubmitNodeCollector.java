// Stand-in for Minecraft's SubmitNodeCollector: receives model parts, custom geometry and text to draw.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.FormattedCharSequence;

/**
 * The real collector declares more kinds of submit, such as models, items and shadows; only these
 * three exist here.
 */
public interface SubmitNodeCollector {
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    void submitModelPart(ModelPart part, PoseStack pose, RenderType renderType, int lightCoords, int overlayCoords,
                         TextureAtlasSprite sprite);

    void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer);

    void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                    Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor);
}
