// Stand-in for Minecraft's Font: fixed-width text metrics (6 px per character), draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    public int width(String text) {
        // Every code point counts as 6 px here, unlike Minecraft's Font, whose widths come from
        // each glyph, so narrow and wide letters differ there.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** The longest prefix of the text that fits the width. */
    public String plainSubstrByWidth(String text, int width) {
        int fits = Math.max(0, width / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return count <= fits ? text : text.substring(0, text.offsetByCodePoints(0, fits));
    }

    /** Word-wraps the text at the width; line breaks in the text start new lines. */
    public List<FormattedCharSequence> split(FormattedText text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int fits = Math.max(1, width / CHAR_WIDTH);
        // Lines come out as plain text with Style.EMPTY here, so any colour or formatting in the
        // text is lost, while Minecraft's split keeps each part's style.
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                int lineLength = line.codePointCount(0, line.length());
                int wordLength = word.codePointCount(0, word.length());
                if (lineLength > 0 && lineLength + 1 + wordLength > fits) {
                    lines.add(sequence(line.toString()));
                    line.setLength(0);
                    lineLength = 0;
                }
                if (lineLength > 0) line.append(' ');
                while (word.codePointCount(0, word.length()) > fits) {
                    int cut = word.offsetByCodePoints(0, fits);
                    lines.add(sequence(word.substring(0, cut)));
                    word = word.substring(cut);
                }
                line.append(word);
            }
            lines.add(sequence(line.toString()));
        }
        return lines;
    }

    /** The plain characters of a sequence. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    static FormattedCharSequence sequence(String text) {
        return sink -> {
            int index = 0;
            for (int offset = 0; offset < text.length(); ) {
                int codePoint = text.codePointAt(offset);
                if (!sink.accept(index++, Style.EMPTY, codePoint)) return false;
                offset += Character.charCount(codePoint);
            }
            return true;
        };
    }
}
