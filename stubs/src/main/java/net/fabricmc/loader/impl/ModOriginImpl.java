// Stand-in for Fabric Loader's ModOrigin implementation: a path origin or a nested one.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.metadata.ModOrigin;

public record ModOriginImpl(Kind getKind, List<Path> paths, String parentModId, String parentSubLocation)
        implements ModOrigin {
    @Override
    public List<Path> getPaths() {
        if (getKind != Kind.PATH) throw new UnsupportedOperationException("kind " + getKind + " doesn't have paths");
        return paths;
    }

    @Override
    public String getParentModId() {
        if (getKind != Kind.NESTED) throw new UnsupportedOperationException("kind " + getKind + " doesn't have a parent");
        return parentModId;
    }

    @Override
    public String getParentSubLocation() {
        if (getKind != Kind.NESTED) throw new UnsupportedOperationException("kind " + getKind + " doesn't have a parent");
        return parentSubLocation;
    }
}
