// Stand-in for the game's render-state extractor. There is no renderer: it keeps the texts drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    public final List<String> texts = new ArrayList<>();

    public void centeredText(Font font, Component text, int x, int y, int color) { texts.add(text.getString()); }

    public void centeredText(Font font, String text, int x, int y, int color) { texts.add(text); }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { texts.add(text.text()); }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }
}
