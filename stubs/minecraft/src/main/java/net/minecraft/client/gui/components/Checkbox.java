// Stand-in for the game's checkbox: a left click toggles it and reports the new value.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractWidget {
    private boolean selected;
    private final OnValueChange onValueChange;

    private Checkbox(int width, Component message, boolean selected, OnValueChange onValueChange) {
        super(0, 0, width, 20, message);
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    public static Builder builder(Component message, Font font) { return new Builder(message, font); }

    public boolean selected() { return selected; }

    @Override
    protected void onClick(MouseButtonEvent event) {
        selected = !selected;
        onValueChange.onValueChange(this, selected);
    }

    @Override
    public String state() { return selected ? " [x]" : " [ ]"; }

    @FunctionalInterface
    public interface OnValueChange {
        void onValueChange(Checkbox checkbox, boolean selected);
    }

    public static final class Builder {
        private final Component message;
        private final Font font;
        private boolean selected;
        private int maxWidth = Integer.MAX_VALUE;
        private OnValueChange onValueChange = (checkbox, value) -> {};
        private Tooltip tooltip;

        private Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder selected(boolean selected) { this.selected = selected; return this; }

        public Builder maxWidth(int maxWidth) { this.maxWidth = maxWidth; return this; }

        public Builder onValueChange(OnValueChange onValueChange) { this.onValueChange = onValueChange; return this; }

        public Builder tooltip(Tooltip tooltip) { this.tooltip = tooltip; return this; }

        public Checkbox build() {
            // Width is 24 plus the text's fixed-rate width, capped at maxWidth, and height is
            // always 20, where the game sizes both from its font; "Hi" gives 24 + 12 = 36.
            Checkbox checkbox = new Checkbox(Math.min(maxWidth, 24 + font.width(message.getString())), message, selected, onValueChange);
            checkbox.setTooltip(tooltip);
            return checkbox;
        }
    }
}
