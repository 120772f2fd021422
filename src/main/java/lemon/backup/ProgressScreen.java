/*
 * Screen shown during a load that draws its title and BackupClient.status and offers one button
 * back to the title screen. tick re-reads BackupClient.busy every tick to enable or disable that
 * button, and escape never closes the screen.
 */
package lemon.backup;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public final class ProgressScreen extends Screen {
    public ProgressScreen() {
        super(Component.literal("正在安全读档"));
    }

    @Override
    protected void init() {
        // The 150-pixel button starts 75 pixels left of centre, so it is centred: on a
        // 400-pixel-wide screen it spans 125 to 275, 32 pixels below the middle.
        addRenderableWidget(Button.builder(Component.literal("返回主菜单"),
                        button -> Minecraft.getInstance().gui.setScreen(new TitleScreen()))
                .bounds(width / 2 - 75, height / 2 + 32, 150, 20).build());
    }

    @Override
    public void tick() {
        // Every Button child is switched off while a backup operation is busy and switched back on
        // once it ends.
        for (GuiEventListener child : children()) {
            if (child instanceof Button button) {
                button.active = !BackupClient.busy;
            }
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Returning false keeps escape from leaving the screen, so leaving goes through the
        // button, which is disabled while busy.
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks) {
        super.extractRenderState(graphics, mouseX, mouseY, deltaTicks);
        graphics.centeredText(font, title, width / 2, height / 2 - 20, 0xFFFFFFFF);
        // The status is cut to width - 16 pixels, which leaves an 8-pixel margin on each side of
        // the centred line.
        graphics.centeredText(font, font.plainSubstrByWidth(BackupClient.status, width - 16),
                width / 2, height / 2, 0xFFDDDDDD);
    }
}
