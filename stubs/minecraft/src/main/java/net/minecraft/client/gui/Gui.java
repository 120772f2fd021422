// Stand-in for the game's GUI: the screen that shows, at a GUI size of 640 x 360.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Gui {
    private volatile Screen screen;

    public Screen screen() { return screen; }

    /** The stand-in has no loading overlay. */
    public Object overlay() { return null; }

    /** Without a world, no screen means the title screen. */
    public void setScreen(Screen next) {
        if (next == null && Minecraft.getInstance().getSingleplayerServer() == null) next = new TitleScreen();
        screen = next;
        if (next != null) next.init(640, 360);
    }
}
