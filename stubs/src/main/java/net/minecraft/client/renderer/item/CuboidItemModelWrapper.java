// Stand-in for Minecraft's CuboidItemModelWrapper: an item drawn from a block-style model file.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4fc;

public class CuboidItemModelWrapper implements ItemModel {
    private final Identifier model;
    private final ModelRenderProperties properties;
    private final Matrix4fc transformation;

    public CuboidItemModelWrapper(Identifier model, ModelRenderProperties properties, Matrix4fc transformation) {
        this.model = model;
        this.properties = properties;
        this.transformation = transformation;
    }

    @Override
    public void update(ItemStackRenderState state, ItemStack stack, ItemModelResolver resolver,
                       ItemDisplayContext displayContext, ClientLevel level, ItemOwner owner, int seed) {
        ItemStackRenderState.LayerRenderState layer = state.newLayer();
        layer.setupModel(model, properties, transformation);
    }

    public record Unbaked(Identifier model) implements ItemModel.Unbaked {
        @Override
        public ItemModel bake(BakingContext context, Matrix4fc transformation) {
            ModelBaker baker = context.blockModelBaker();
            ResolvedModel resolved = baker.getModel(model);
            return new CuboidItemModelWrapper(model,
                    ModelRenderProperties.fromResolvedModel(baker, resolved, resolved.getTopTextureSlots()), transformation);
        }
    }
}
