// Stand-in for Minecraft's Language: the en_us table, loaded from every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class Language {
    private static volatile Language instance;

    private final Map<String, String> table;

    /**
     * Concrete here; Minecraft's Language is abstract.
     */
    public Language(Map<String, String> table) { this.table = Collections.unmodifiableMap(new HashMap<>(table)); }

    /**
     * Loads lazily with double-checked locking on the volatile field; nothing here replaces the
     * instance, unlike Minecraft, which can inject another language.
     */
    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                current = instance;
            }
        }
        return current;
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }

    /** Reads every assets/<namespace>/lang/en_us.json that the class loader can see (directories and jars). */
    public static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Language.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    Path dir = Path.of(root.toURI());
                    try (Stream<Path> namespaces = Files.list(dir)) {
                        for (Path ns : namespaces.toList()) {
                            Path lang = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(lang)) {
                                try (InputStream in = Files.newInputStream(lang)) {
                                    read(in, table);
                                }
                            }
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            String name = entry.getName();
                            // Takes files exactly four segments deep, such as
                            // assets/mymod/lang/en_us.json, from every namespace, where
                            // Minecraft's default reads only its own; a repeated key keeps the
                            // last value read.
                            if (name.startsWith("assets/") && name.endsWith("/lang/en_us.json") && name.split("/").length == 4) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    read(in, table);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot load language files", e);
        }
        return new Language(table);
    }

    private static void read(InputStream in, Map<String, String> table) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) table.put(e.getKey(), e.getValue().getAsString());
        }
    }
}
