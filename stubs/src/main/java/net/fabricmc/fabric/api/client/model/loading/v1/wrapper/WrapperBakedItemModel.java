// Stand-in for Fabric API's WrapperBakedItemModel: an item model that wraps another one.
package net.fabricmc.fabric.api.client.model.loading.v1.wrapper;

import net.minecraft.client.renderer.item.ItemModel;

public abstract class WrapperBakedItemModel implements ItemModel {
    protected final ItemModel wrapped;

    protected WrapperBakedItemModel(ItemModel wrapped) {
        this.wrapped = wrapped;
    }
}
