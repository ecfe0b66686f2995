// Stand-in for Fabric API's ModelModifier: callbacks that replace models during loading.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;
import org.joml.Matrix4fc;

public final class ModelModifier {
    private ModelModifier() {
    }

    @FunctionalInterface
    public interface AfterBakeItem {
        ItemModel modifyModelAfterBake(ItemModel model, Context context);

        interface Context {
            Identifier itemId();

            ItemModel.Unbaked sourceModel();

            ItemModel.BakingContext bakingContext();

            Matrix4fc transformation();
        }
    }
}
