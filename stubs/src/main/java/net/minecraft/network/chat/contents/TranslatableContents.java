// Stand-in for Minecraft's TranslatableContents: a translation key with arguments, resolved through Language.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public Object[] getArgs() { return args; }

    @Override public String resolve() {
        Language language = Language.getInstance();
        String format = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        try {
            return format(format);
        } catch (IllegalArgumentException e) {
            return format;
        }
    }

    private String format(String format) {
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(format);
        int implicit = 0;
        int last = 0;
        while (m.find(last)) {
            out.append(format, last, m.start());
            last = m.end();
            String type = m.group(2);
            if ("%".equals(type) && m.group(1) == null) {
                out.append('%');
                continue;
            }
            if (!"s".equals(type)) throw new IllegalArgumentException("Unsupported format: '" + m.group() + "'");
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : implicit++;
            if (index < 0 || index >= args.length) throw new IllegalArgumentException("Index out of range: " + index);
            out.append(argText(args[index]));
        }
        out.append(format.substring(last));
        return out.toString();
    }

    /**
     * Component arguments are flattened to their plain string here, so their style is lost,
     * whereas Minecraft inserts a component argument as a component that keeps its own style.
     */
    private static String argText(Object arg) {
        if (arg instanceof Component c) return c.getString();
        return String.valueOf(arg);
    }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                && Arrays.equals(args, t.args));
    }

    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
