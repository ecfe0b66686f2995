// Stand-in for Fabric API's ModelLoadingPlugin: lets mods modify models while they are loaded and baked.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.impl.client.model.loading.ModelLoadingPlugins;

@FunctionalInterface
public interface ModelLoadingPlugin {
    static void register(ModelLoadingPlugin plugin) {
        ModelLoadingPlugins.register(plugin);
    }

    void initialize(Context pluginContext);

    interface Context {
        Event<ModelModifier.AfterBakeItem> modifyItemModelAfterBake();
    }
}
