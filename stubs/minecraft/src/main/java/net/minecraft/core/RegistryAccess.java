// Stand-in for the game's registries passed to saving and loading; the stand-in needs none.
package net.minecraft.core;

public final class RegistryAccess {
    public static final RegistryAccess EMPTY = new RegistryAccess();

    private RegistryAccess() {
    }
}
