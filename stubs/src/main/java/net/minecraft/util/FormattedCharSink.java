// Stand-in for Minecraft's FormattedCharSink: receives styled characters one by one.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, net.minecraft.network.chat.Style style, int codePoint);
}
