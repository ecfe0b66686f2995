// Stand-in for Minecraft's Component: chat text (literal or translatable with args) with style and siblings.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends com.mojang.brigadier.Message, FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The resolved text: own contents (translations looked up in Language) followed by the siblings. */
    @Override default String getString() {
        StringBuilder out = new StringBuilder(getContents().resolve());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    default MutableComponent copy() {
        MutableComponent out = new MutableComponent(getContents()).setStyle(getStyle());
        // Copies siblings deeply; Minecraft reuses them in a new list.
        for (Component sibling : getSiblings()) out.append(sibling.copy());
        return out;
    }

    /**
     * Applies this style to the whole string, dropping siblings' styles, which Minecraft keeps.
     */
    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString(), getStyle()); }

    static MutableComponent empty() { return new MutableComponent(PlainTextContents.EMPTY); }

    static MutableComponent literal(String text) { return new MutableComponent(PlainTextContents.create(text)); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, null, args)); }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(new TranslatableContents(key, fallback, new Object[0]));
    }
}
