// Stand-in for Fabric Loader's ModMetadata: what a fabric.mod.json declares.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getType();

    String getId();

    Version getVersion();

    String getName();

    boolean containsCustomValue(String key);

    String getCustomString(String key);
}
