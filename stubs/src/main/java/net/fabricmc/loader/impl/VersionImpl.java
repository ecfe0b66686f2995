// Stand-in for Fabric Loader's version parsing: keeps the declared string, compares numeric parts.
package net.fabricmc.loader.impl;

import net.fabricmc.loader.api.Version;

public record VersionImpl(String getFriendlyString) implements Version {
    @Override
    public int compareTo(Version other) {
        String[] a = core(getFriendlyString).split("\\.");
        String[] b = core(other.getFriendlyString()).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        boolean preA = getFriendlyString.split("\\+")[0].contains("-");
        boolean preB = other.getFriendlyString().split("\\+")[0].contains("-");
        if (preA != preB) return preA ? -1 : 1;
        // Pre-releases compare as whole strings here, not identifier by identifier as in Fabric
        // Loader, so 1.0-beta.10 sorts before 1.0-beta.2.
        return getFriendlyString.split("\\+")[0].compareTo(other.getFriendlyString().split("\\+")[0]);
    }

    private static String core(String version) {
        return version.split("[+-]")[0];
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return getFriendlyString;
    }
}
