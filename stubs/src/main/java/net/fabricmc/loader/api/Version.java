// Stand-in for Fabric Loader's Version: a mod version as declared in its metadata.
package net.fabricmc.loader.api;

public interface Version extends Comparable<Version> {
    String getFriendlyString();
}
