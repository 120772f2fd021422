// Stand-in for Fabric API's key-mapping helper: a registered mapping takes the clicks of its key.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.client.KeyMapping;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    public static KeyMapping registerKeyBinding(KeyMapping mapping) {
        KeyMapping.ALL.add(mapping);
        return mapping;
    }
}
