// Stand-in for Fabric Loader's implementation: finds fabric.mod.json files, picks the present mods, creates entrypoints.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    /** The game version the host stand-in claims. */
    public static final String MINECRAFT_VERSION = "26.2";
    public static final String LOADER_VERSION = "0.17.3";
    /** Comma list: "+id" or "id" adds a mod found on the classpath, "-id" leaves it out. */
    public static final String MODS_PROPERTY = "fabric.standin.mods";
    /** Comma list of "id=version": the version a mod claims instead of its fabric.mod.json one. */
    public static final String VERSIONS_PROPERTY = "fabric.standin.versions";
    /** A directory whose subdirectories each hold one stand-in mod's fabric.mod.json. */
    public static final String MODS_DIR_PROPERTY = "fabric.standin.modsDir";

    private List<ModContainerImpl> found;
    private Map<String, ModContainerImpl> mods;
    private final Map<String, Object> entrypoints = new HashMap<>();

    private FabricLoaderImpl() {
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods().containsKey(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    @Override
    public EnvType getEnvironmentType() {
        // Always CLIENT in this stub; Fabric Loader reports the side the game was started as.
        return EnvType.CLIENT;
    }

    @Override
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (ModContainerImpl mod : mods().values()) {
            for (String value : mod.getMetadata().entrypoints().getOrDefault(key, List.of())) {
                Object instance = entrypoints.computeIfAbsent(mod.getMetadata().getId() + "/" + value, k -> create(value));
                if (!type.isInstance(instance)) {
                    throw new IllegalStateException("Entrypoint " + value + " of mod " + mod.getMetadata().getId()
                            + " for key " + key + " is not a " + type.getName());
                }
                result.add(type.cast(instance));
            }
        }
        return result;
    }

    private static Object create(String value) {
        try {
            ClassLoader loader = FabricLoaderImpl.class.getClassLoader();
            int split = value.indexOf("::");
            // Only the field form of "Class::member" is handled; Fabric Loader's default adapter
            // also accepts a static method there, which getField here does not find, so it ends in
            // the IllegalStateException below.
            if (split >= 0) {
                Class<?> owner = Class.forName(value.substring(0, split), true, loader);
                return owner.getField(value.substring(split + 2)).get(null);
            }
            return Class.forName(value, true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + value, e);
        }
    }

    /** The loaded mods in load order: built-ins, then each mod after the mods it names. */
    public synchronized Map<String, ModContainerImpl> mods() {
        if (mods == null) mods = select();
        return mods;
    }

    /** Reads the mod selection again from the system properties (entrypoint objects are kept). */
    public synchronized void reload() {
        mods = null;
    }

    /** Mixin configs of every mod found (the agent applies them before any mod class loads). */
    public synchronized List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (ModContainerImpl mod : found()) configs.addAll(mod.getMetadata().mixinConfigs());
        return configs;
    }

    private Map<String, ModContainerImpl> select() {
        Map<String, ModContainerImpl> candidates = new LinkedHashMap<>();
        for (ModContainerImpl mod : found()) candidates.putIfAbsent(mod.getMetadata().getId(), mod);
        Set<String> present = new LinkedHashSet<>();
        for (ModContainerImpl mod : candidates.values()) {
            if (!"false".equals(mod.getMetadata().getCustomString("standin:present"))) present.add(mod.getMetadata().getId());
        }
        for (String entry : System.getProperty(MODS_PROPERTY, "").split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) continue;
            if (entry.startsWith("-")) {
                present.remove(entry.substring(1));
            } else {
                String id = entry.startsWith("+") ? entry.substring(1) : entry;
                if (!candidates.containsKey(id)) throw new IllegalStateException("No mod " + id + " on the classpath");
                present.add(id);
            }
        }
        Map<String, String> versions = new HashMap<>();
        for (String entry : System.getProperty(VERSIONS_PROPERTY, "").split(",")) {
            int split = entry.indexOf('=');
            if (split >= 0) versions.put(entry.substring(0, split).trim(), entry.substring(split + 1).trim());
        }
        for (ModContainerImpl mod : candidates.values()) {
            mod.getMetadata().overrideVersion(versions.get(mod.getMetadata().getId()));
        }
        Map<String, ModContainerImpl> ordered = new LinkedHashMap<>();
        for (String id : List.of("java", "minecraft", "fabricloader")) {
            ModContainerImpl builtin = builtin(id);
            builtin.getMetadata().overrideVersion(versions.get(id));
            ordered.put(id, builtin);
        }
        List<ModContainerImpl> pending = new ArrayList<>();
        for (String id : present) pending.add(candidates.get(id));
        while (!pending.isEmpty()) {
            ModContainerImpl next = pending.stream()
                    .filter(mod -> mod.getMetadata().references().stream()
                            .noneMatch(ref -> !ref.equals(mod.getMetadata().getId()) && pending.stream()
                                    .anyMatch(other -> other.getMetadata().getId().equals(ref))))
                    .findFirst().orElse(pending.getFirst());
            pending.remove(next);
            ordered.put(next.getMetadata().getId(), next);
        }
        return ordered;
    }

    private static ModContainerImpl builtin(String id) {
        String version = switch (id) {
            case "java" -> String.valueOf(Runtime.version().feature());
            case "minecraft" -> MINECRAFT_VERSION;
            default -> LOADER_VERSION;
        };
        return new ModContainerImpl(new ModMetadataImpl(id, version), List.of(),
                new ModOriginImpl(ModOrigin.Kind.PATH, List.of(), null, null));
    }

    private List<ModContainerImpl> found() {
        if (found == null) found = scan();
        return found;
    }

    private static List<ModContainerImpl> scan() {
        List<ModContainerImpl> result = new ArrayList<>();
        try {
            Enumeration<URL> urls = FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                Path jar = null;
                Path root;
                if ("jar".equals(url.getProtocol())) {
                    jar = Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
                    FileSystem fs = FileSystems.newFileSystem(jar, (ClassLoader) null);
                    root = fs.getPath("/");
                } else {
                    root = Path.of(url.toURI()).getParent();
                }
                try (InputStream in = url.openStream()) {
                    result.add(read(in, root, jar == null ? root : jar));
                }
            }
            String dir = System.getProperty(MODS_DIR_PROPERTY);
            if (dir != null && Files.isDirectory(Path.of(dir))) {
                try (Stream<Path> children = Files.list(Path.of(dir))) {
                    for (Path child : children.sorted().toList()) {
                        Path json = child.resolve("fabric.mod.json");
                        if (!Files.isRegularFile(json)) continue;
                        try (InputStream in = Files.newInputStream(json)) {
                            result.add(read(in, child, child));
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read mod metadata", e);
        }
        return result;
    }

    private static ModContainerImpl read(InputStream in, Path root, Path origin) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            ModMetadataImpl metadata = new ModMetadataImpl(json);
            String parent = metadata.getCustomString("standin:parent");
            ModOrigin modOrigin = parent != null
                    ? new ModOriginImpl(ModOrigin.Kind.NESTED, List.of(), parent, metadata.getCustomString("standin:subLocation"))
                    : new ModOriginImpl(ModOrigin.Kind.PATH, List.of(origin), null, null);
            return new ModContainerImpl(metadata, List.of(root), modOrigin);
        }
    }
}
