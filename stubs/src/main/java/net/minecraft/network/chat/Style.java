// Stand-in for Minecraft's Style: colour, underline and click/hover actions of text.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null);

    private final ChatFormatting color;
    private final Boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public boolean isEmpty() { return this.equals(EMPTY); }

    public Style withUnderlined(Boolean v) { return new Style(color, v, clickEvent, hoverEvent); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, underlined, e, hoverEvent); }
    public Style withHoverEvent(HoverEvent e) { return new Style(color, underlined, clickEvent, e); }
    /**
     * Every format becomes the colour here, even UNDERLINE or RESET; Minecraft's applyFormat sets
     * the matching flag for such formats, and RESET gives EMPTY.
     */
    public Style applyFormat(ChatFormatting f) { return new Style(f, underlined, clickEvent, hoverEvent); }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof Style s && color == s.color && Objects.equals(underlined, s.underlined)
                && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent));
    }

    @Override public int hashCode() { return Objects.hash(color, underlined, clickEvent, hoverEvent); }

    @Override public String toString() {
        return "Style{color=" + color + ", underlined=" + underlined + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + "}";
    }
}
