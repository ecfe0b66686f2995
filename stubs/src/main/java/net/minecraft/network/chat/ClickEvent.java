// Stand-in for Minecraft's ClickEvent: what clicking a piece of text does.
package net.minecraft.network.chat;

public interface ClickEvent {
    record OpenUrl(java.net.URI uri) implements ClickEvent {}

    record RunCommand(String command) implements ClickEvent {}

    record SuggestCommand(String command) implements ClickEvent {}

    record ChangePage(int page) implements ClickEvent {}

    record CopyToClipboard(String value) implements ClickEvent {}
}
