// Stand-in for Minecraft's EditBox: a one-line text field (value, filter, max length, responder).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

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
    private Predicate<String> filter = text -> true;
    private Consumer<String> responder;
    private int textColor = 0xFFE0E0E0;
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** Appends typed text at the end, as far as the filter and the maximum length allow. */
    public void insertText(String text) {
        String next = value + text;
        if (next.length() > maxLength) next = next.substring(0, maxLength);
        if (!filter.test(next)) return;
        value = next;
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    private boolean canConsumeInput() {
        return isActive() && isFocused() && editable;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput() || Character.isISOControl(event.codepoint())) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        // Backspace removes the last character.
        if (event.key() == 259 && !value.isEmpty()) {
            String next = value.substring(0, value.length() - 1);
            if (filter.test(next)) {
                value = next;
                onValueChange(value);
            }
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
