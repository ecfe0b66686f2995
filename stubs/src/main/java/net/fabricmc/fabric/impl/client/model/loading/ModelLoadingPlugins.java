// Stand-in for Fabric API's model loading internals: the registered plugins and their after-bake item modifiers.
package net.fabricmc.fabric.impl.client.model.loading;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.renderer.item.ItemModel;

public final class ModelLoadingPlugins {
    private static final List<ModelLoadingPlugin> PLUGINS = new ArrayList<>();

    private ModelLoadingPlugins() {
    }

    public static synchronized void register(ModelLoadingPlugin plugin) {
        PLUGINS.add(plugin);
    }

    /** Runs every plugin for one model load and returns the item model modifier they registered. */
    public static synchronized ModelModifier.AfterBakeItem afterBakeItem() {
        Event<ModelModifier.AfterBakeItem> event = EventFactory.createArrayBacked(ModelModifier.AfterBakeItem.class,
                listeners -> (model, context) -> {
                    ItemModel result = model;
                    for (ModelModifier.AfterBakeItem listener : listeners) result = listener.modifyModelAfterBake(result, context);
                    return result;
                });
        for (ModelLoadingPlugin plugin : PLUGINS) plugin.initialize(() -> event);
        return event.invoker();
    }
}
