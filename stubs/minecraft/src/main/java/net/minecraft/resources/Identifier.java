// Stand-in for the game's namespaced id, such as minecraft:overworld.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    /**
     * Nothing is validated here; the game rejects invalid characters.
     */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? withDefaultNamespace(text) : new Identifier(text.substring(0, colon), text.substring(colon + 1));
    }

    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
