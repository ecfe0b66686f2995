// Stand-in for Minecraft's GuiGraphicsExtractor: records the text a screen or HUD draws; all else is inert.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** A drawn text at its position on the gui (the pose applied). */
    public record Text(String text, int x, int y) {
    }

    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Text> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /**
     * Fills, items, tooltips and scissor areas draw nothing here, unlike Minecraft, which draws
     * them; only text is kept.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    /**
     * Text is not drawn here but recorded with its position under the pose; the font, colour and
     * shadow are ignored.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return;
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        texts.add(new Text(text, (int) at.x, (int) at.y));
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, Font.plain(text), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    /** Everything drawn as text, in drawing order. */
    public List<Text> texts() {
        return texts;
    }

    /** The drawn strings, in drawing order. */
    public List<String> strings() {
        return texts.stream().map(Text::text).toList();
    }
}
