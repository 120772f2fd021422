// Stand-in for the game's font: each character has a fixed width, wider for CJK.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    /**
     * Every code point from U+2E80 up counts 9 wide and all others 6, where the game measures each
     * glyph from its font.
     */
    private static int width(int codePoint) { return codePoint >= 0x2E80 ? 9 : 6; }

    public int width(String text) { return text.codePoints().map(Font::width).sum(); }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int used = 0, end = 0;
        while (end < text.length()) {
            int codePoint = text.codePointAt(end);
            if ((used += width(codePoint)) > maxWidth) break;
            end += Character.charCount(codePoint);
        }
        return text.substring(0, end);
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String rest = text.getString();
        while (!rest.isEmpty()) {
            String line = plainSubstrByWidth(rest, maxWidth);
            if (line.isEmpty()) line = rest.substring(0, Character.charCount(rest.codePointAt(0)));
            lines.add(new FormattedCharSequence(line));
            rest = rest.substring(line.length());
        }
        return lines;
    }
}
