// Stand-in for Minecraft's Identifier: a namespace:path id.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(
            s -> {
                Identifier id = tryParse(s);
                return id == null ? DataResult.error(() -> "Not a valid identifier: " + s) : DataResult.success(id);
            }, Identifier::toString);

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path)) {
            // Here and in parse a bad identifier throws IllegalArgumentException; Minecraft throws
            // its own exception type, which is not an IllegalArgumentException, so a catch written
            // against this stub may not match.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) { return fromNamespaceAndPath(DEFAULT_NAMESPACE, path); }

    public static Identifier parse(String text) {
        Identifier id = tryParse(text);
        if (id == null) throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + text);
        return id;
    }

    public static Identifier tryParse(String text) {
        if (text == null) return null;
        int colon = text.indexOf(':');
        String ns = colon >= 0 ? text.substring(0, colon) : DEFAULT_NAMESPACE;
        String path = colon >= 0 ? text.substring(colon + 1) : text;
        if (ns.isEmpty()) ns = DEFAULT_NAMESPACE;
        return validNamespace(ns) && validPath(path) ? new Identifier(ns, path) : null;
    }

    private static boolean validNamespace(String s) { return s != null && !s.isEmpty() && validChars(s, false); }
    private static boolean validPath(String s) { return s != null && validChars(s, true); }

    private static boolean validChars(String s, boolean slash) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (slash && c == '/') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    public Identifier withPath(String newPath) { return fromNamespaceAndPath(namespace, newPath); }
    public Identifier withPrefix(String prefix) { return withPath(prefix + path); }
    public String toLanguageKey(String type) { return type + "." + namespace + "." + path.replace('/', '.'); }

    @Override public String toString() { return namespace + ":" + path; }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path));
    }

    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override public int compareTo(Identifier o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
