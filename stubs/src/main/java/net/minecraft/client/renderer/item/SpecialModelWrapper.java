// Stand-in for Minecraft's SpecialModelWrapper: an item layer drawn by a special renderer.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4fc;

public class SpecialModelWrapper<T> implements ItemModel {
    private final SpecialModelRenderer<T> renderer;
    private final Matrix4fc transformation;

    public SpecialModelWrapper(SpecialModelRenderer<T> renderer, ModelRenderProperties properties,
                               Matrix4fc transformation) {
        this.renderer = renderer;
        this.transformation = transformation;
    }

    @Override
    public void update(ItemStackRenderState state, ItemStack stack, ItemModelResolver resolver,
                       ItemDisplayContext displayContext, ClientLevel level, ItemOwner owner, int seed) {
        // Only the special model is set up; the game also applies the display properties to this
        // layer.
        state.newLayer().setupSpecialModel(renderer, renderer.extractArgument(stack), transformation);
    }
}
