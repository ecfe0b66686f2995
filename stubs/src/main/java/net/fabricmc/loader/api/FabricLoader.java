// Stand-in for Fabric Loader's FabricLoader: the loaded mods, their entrypoints and the environment.
package net.fabricmc.loader.api;

import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    boolean isModLoaded(String id);

    Optional<ModContainer> getModContainer(String id);

    EnvType getEnvironmentType();

    <T> List<T> getEntrypoints(String key, Class<T> type);
}
