// Stand-in for the game's layout: a centred column of widgets, 4 pixels apart.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

public class LinearLayout {
    private final List<AbstractWidget> children = new ArrayList<>();

    public <T extends AbstractWidget> T addChild(T child) {
        children.add(child);
        return child;
    }

    public void removeChildren() { children.clear(); }

    public List<AbstractWidget> children() { return children; }

    /**
     * Centres the column in the given size, unlike the game's layout, whose arrangeElements takes
     * no size.
     */
    public void arrangeElements(int width, int height) {
        int y = (height - children.stream().mapToInt(child -> child.getHeight() + 4).sum()) / 2;
        for (AbstractWidget child : children) {
            child.setPosition((width - child.getWidth()) / 2, y);
            y += child.getHeight() + 4;
        }
    }
}
