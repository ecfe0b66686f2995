// Stand-in for Minecraft's SoundManager: the sound events named by the assets' sounds.json files, and the active instances.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
    private final SoundEngine engine;
    private final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();
    private final Set<String> loadedNamespaces = new HashSet<>();

    public SoundManager(Options options) {
        this.engine = new SoundEngine(options);
    }

    /** The sounds.json entry for the id, or null when no assets/<namespace>/sounds.json names it. */
    public WeighedSoundEvents getSoundEvent(Identifier id) {
        load(id.getNamespace());
        return registry.get(id);
    }

    public SoundEngine.PlayResult play(SoundInstance sound) {
        return engine.play(sound, getSoundEvent(sound.getIdentifier()));
    }

    public void stop(SoundInstance sound) {
        engine.stop(sound);
    }

    public void stop() {
        engine.stopAll();
    }

    public boolean isActive(SoundInstance sound) {
        return engine.isActive(sound);
    }

    /** The instances playing now. */
    public List<SoundInstance> getActive() {
        return engine.active();
    }

    public void tick(boolean paused) {
        if (!paused) engine.tick();
    }

    /**
     * Unlike the game, which loads sounds.json during a resource reload, this reads it from the
     * classpath the first time a namespace is asked for; each sound must be a plain string (the
     * game also accepts objects), and a later file's entry replaces an earlier one instead of
     * being merged.
     */
    private void load(String namespace) {
        if (!loadedNamespaces.add(namespace)) return;
        try {
            Enumeration<URL> files = SoundManager.class.getClassLoader().getResources("assets/" + namespace + "/sounds.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject entries = JsonParser.parseReader(reader).getAsJsonObject();
                    for (String name : entries.keySet()) {
                        List<Identifier> present = new ArrayList<>();
                        for (JsonElement sound : entries.getAsJsonObject(name).getAsJsonArray("sounds")) {
                            Identifier file = Identifier.parse(sound.getAsString());
                            // As in the game, a file missing from the resources is left out of its event.
                            if (SoundManager.class.getClassLoader().getResource("assets/" + file.getNamespace()
                                    + "/sounds/" + file.getPath() + ".ogg") != null) present.add(file);
                        }
                        registry.put(Identifier.fromNamespaceAndPath(namespace, name), new WeighedSoundEvents(present));
                    }
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
