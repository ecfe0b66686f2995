// Stand-in for Fabric Loader's ModContainer implementation: metadata plus the mod's root directory or jar.
package net.fabricmc.loader.impl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;

public record ModContainerImpl(ModMetadataImpl getMetadata, List<Path> getRootPaths, ModOrigin getOrigin)
        implements ModContainer {
    @Override
    public Optional<Path> findPath(String file) {
        for (Path root : getRootPaths) {
            Path path = root.resolve(file.startsWith("/") ? file.substring(1) : file);
            if (Files.exists(path)) return Optional.of(path);
        }
        return Optional.empty();
    }
}
