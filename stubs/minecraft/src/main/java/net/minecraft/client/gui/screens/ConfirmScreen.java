// Stand-in for the game's yes/no screen: its title and message, then its layout, which is kept across init() calls as the game's is.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final LinearLayout layout = new LinearLayout();
    private final Consumer<Boolean> callback;
    private final Component message, yesButton, noButton;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override
    protected void init() {
        addAdditionalText();
        layout.addChild(Button.builder(yesButton, b -> callback.accept(true)).bounds(0, 0, 150, 20).build());
        layout.addChild(Button.builder(noButton, b -> callback.accept(false)).bounds(0, 0, 150, 20).build());
        layout.arrangeElements(width, height);
        layout.children().forEach(this::addRenderableWidget);
    }

    protected void addAdditionalText() {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks) {
        graphics.centeredText(font, title, width / 2, 40, 0xFFFFFFFF);
        // The message is drawn as one line at y 60 and never wrapped, where the game wraps it to
        // the screen's width.
        graphics.centeredText(font, message, width / 2, 60, 0xFFFFFFFF);
    }
}
