// Stand-in for Minecraft's CuboidItemModelWrapper: an item drawn from a block-style model file (nothing is recorded).
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4fc;

public class CuboidItemModelWrapper implements ItemModel {
    /**
     * Empty in this stub, so the stack draws nothing, while Minecraft's version adds the baked
     * model's quads to the render state as a layer.
     */
    @Override
    public void update(ItemStackRenderState state, ItemStack stack, ItemModelResolver resolver,
                       ItemDisplayContext displayContext, ClientLevel level, ItemOwner owner, int seed) {
    }

    public record Unbaked(Identifier model) implements ItemModel.Unbaked {
        @Override
        public ItemModel bake(BakingContext context, Matrix4fc transformation) {
            return new CuboidItemModelWrapper();
        }
    }
}
