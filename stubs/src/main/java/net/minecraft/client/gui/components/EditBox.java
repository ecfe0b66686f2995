// Stand-in for Minecraft's EditBox: a one-line text field (value, max length, responder).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private int textColor = 0xFFE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        // No cursor or filter is kept here; Minecraft's EditBox also checks its filter and moves
        // the cursor to the end.
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /** Appends typed text at the end, as far as the maximum length allows. */
    public void insertText(String text) {
        setValue(value + text);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    private boolean canConsumeInput() {
        return isActive() && isFocused();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput() || Character.isISOControl(event.codepoint())) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Backspace is handled here, at the end of the text; Minecraft's EditBox also handles
        // cursor movement, Delete, selection and clipboard keys.
        if (!canConsumeInput()) return false;
        // Backspace removes the last character.
        if (event.key() == 259 && !value.isEmpty()) {
            setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        graphics.text(font, value, getX() + 4, getY() + (height - 8) / 2, textColor);
    }
}
