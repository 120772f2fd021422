// Stand-in for the game's screen: its widgets are rebuilt by init() each time it is shown or resized.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width, height;
    protected Font font;
    private final List<AbstractWidget> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }

    /**
     * Widgets are rebuilt on every call here, while the game's screen runs init() once and later
     * only repositions them.
     */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        this.font = Minecraft.getInstance().font;
        rebuildWidgets();
    }

    public void resize(int width, int height) { init(width, height); }

    protected void init() {
    }

    protected void rebuildWidgets() {
        children.clear();
        focused = null;
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public List<AbstractWidget> children() { return children; }

    public void tick() {
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks) {
    }

    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() { Minecraft.getInstance().gui.setScreen(null); }

    public boolean isPauseScreen() { return true; }

    public GuiEventListener getFocused() { return focused; }

    protected void setInitialFocus(GuiEventListener listener) { focused = listener; }

    public Optional<GuiEventListener> getChildAt(double x, double y) {
        return children.stream().filter(child -> child.isMouseOver(x, y)).map(GuiEventListener.class::cast).findFirst();
    }

    /**
     * Only the left button counts, and the first child under the point takes focus even if it
     * declines the click; the game tries children until one accepts.
     */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0) return false;
        GuiEventListener child = getChildAt(event.x(), event.y()).orElse(null);
        if (child == null) return false;
        focused = child;
        return child.mouseClicked(event, doubleClick);
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return focused != null && focused.mouseReleased(event);
    }
}
