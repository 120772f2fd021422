// Stand-in for the game's first-launch accessibility screen; the stand-in never shows it.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AccessibilityOnboardingScreen extends Screen {
    public AccessibilityOnboardingScreen() {
        super(Component.literal("Accessibility"));
    }
}
