// Stand-in for Fabric Loader's ModContainer: a loaded mod, its metadata and where its files are.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
    ModMetadata getMetadata();

    ModOrigin getOrigin();

    Optional<Path> findPath(String file);
}
