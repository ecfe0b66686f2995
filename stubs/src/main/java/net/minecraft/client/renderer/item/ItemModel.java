// Stand-in for Minecraft's ItemModel: fills an item render state with layers.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4fc;

public interface ItemModel {
    void update(ItemStackRenderState state, ItemStack stack, ItemModelResolver resolver, ItemDisplayContext displayContext,
                ClientLevel level, ItemOwner owner, int seed);

    interface Unbaked {
        ItemModel bake(BakingContext context, Matrix4fc transformation);
    }

    /**
     * The real context carries more than the block model baker.
     */
    record BakingContext(ModelBaker blockModelBaker) {
    }
}
