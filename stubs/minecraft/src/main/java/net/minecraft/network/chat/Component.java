// Stand-in for the game's text component. The stand-in has no language files: a translated text is its key.
package net.minecraft.network.chat;

public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) { return new Component(text); }

    public static Component empty() { return new Component(""); }

    public static Component translatable(String key) { return new Component(key); }

    public String getString() { return text; }

    @Override
    public String toString() { return text; }
}
