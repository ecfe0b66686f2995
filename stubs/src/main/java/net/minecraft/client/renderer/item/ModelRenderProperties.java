// Stand-in for Minecraft's ModelRenderProperties: display properties taken from a resolved model.
package net.minecraft.client.renderer.item;

import net.minecraft.client.renderer.block.model.TextureSlots;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvedModel;

public final class ModelRenderProperties {
    private ModelRenderProperties() {
    }

    public static ModelRenderProperties fromResolvedModel(ModelBaker baker, ResolvedModel model, TextureSlots textures) {
        return new ModelRenderProperties();
    }
}
