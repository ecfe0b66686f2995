// Stand-in for Fabric Loader's parsed fabric.mod.json: id, version, entrypoints, mixin configs, custom values.
package net.fabricmc.loader.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModMetadataImpl implements ModMetadata {
    private final String id;
    private final String declaredVersion;
    private Version version;
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();
    private final List<String> mixinConfigs = new ArrayList<>();
    private final List<String> references = new ArrayList<>();
    private final JsonObject custom;

    ModMetadataImpl(String id, String version) {
        this.id = id;
        this.declaredVersion = version;
        this.version = new VersionImpl(version);
        this.custom = new JsonObject();
    }

    ModMetadataImpl(JsonObject json) {
        this.id = json.get("id").getAsString();
        this.declaredVersion = json.get("version").getAsString();
        this.version = new VersionImpl(declaredVersion);
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> values = new ArrayList<>();
                for (JsonElement value : entry.getValue().getAsJsonArray()) {
                    // Object entries keep only their value; Fabric Loader also records their
                    // language adapter.
                    values.add(value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString() : value.getAsString());
                }
                entrypoints.put(entry.getKey(), values);
            }
        }
        if (json.has("mixins")) {
            for (JsonElement value : json.getAsJsonArray("mixins")) {
                // Object entries keep only their config; Fabric Loader also reads their
                // environment and skips configs meant for the other side.
                mixinConfigs.add(value.isJsonObject() ? value.getAsJsonObject().get("config").getAsString() : value.getAsString());
            }
        }
        for (String key : List.of("depends", "recommends", "suggests")) {
            // Only the mod ids are kept; the version ranges that Fabric Loader checks are ignored
            // here.
            if (json.has(key)) references.addAll(json.getAsJsonObject(key).keySet());
        }
        this.custom = json.has("custom") ? json.getAsJsonObject("custom") : new JsonObject();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    /** The version claimed instead of the declared one (null: the declared one). */
    void overrideVersion(String version) {
        this.version = new VersionImpl(version != null ? version : declaredVersion);
    }

    @Override
    public String getCustomString(String key) {
        return custom.has(key) ? custom.get(key).getAsString() : null;
    }

    public Map<String, List<String>> entrypoints() {
        return entrypoints;
    }

    public List<String> mixinConfigs() {
        return mixinConfigs;
    }

    /** Mod ids named under depends, recommends and suggests: they load first. */
    public List<String> references() {
        return references;
    }
}
