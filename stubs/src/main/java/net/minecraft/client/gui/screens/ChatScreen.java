// Stand-in for Minecraft's ChatScreen: the chat line; Enter sends the text as chat or a "/" command.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final String initial;
    protected EditBox input;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setValue(initial);
        addRenderableWidget(input);
        setFocused(input);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 257 || event.key() == 335) {
            handleChatInput(input.getValue());
            if (minecraft.gui.screen() == this) minecraft.setScreen(null);
            return true;
        }
        return super.keyPressed(event);
    }

    public void handleChatInput(String text) {
        String message = text.strip();
        // No history is kept here; Minecraft's chat screen also adds the sent message to the
        // recent chat list.
        if (message.isEmpty() || minecraft.getConnection() == null) return;
        if (message.startsWith("/")) {
            minecraft.getConnection().sendCommand(message.substring(1));
        } else {
            minecraft.getConnection().sendChat(message);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
