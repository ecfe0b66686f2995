// Stand-in for Fabric Loader's ModOrigin: where a mod was loaded from (own path or nested in a parent).
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    Kind getKind();

    List<Path> getPaths();

    String getParentModId();

    String getParentSubLocation();

    enum Kind {
        PATH,
        NESTED
    }
}
