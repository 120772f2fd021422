// Stand-in for the game's warning before an old world opens; the stand-in never shows it.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class BackupConfirmScreen extends Screen {
    public BackupConfirmScreen() {
        super(Component.literal("Backup"));
    }
}
