/*
 * Shows a yes/no dialog before restoring a snapshot, with a checkbox that decides whether a
 * protection backup is made first. One Choice object is shared by the answer callback and the
 * checkbox listener, so the callback reads the flag as it stands when the player answers. Either
 * answer returns to the parent screen; only a confirmation then calls BackupClient.restore with
 * the snapshot and the flag.
 */
package lemon.backup;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RestoreConfirmationScreen extends ConfirmScreen {
    private final Choice choice;
    public RestoreConfirmationScreen(Screen parent, SnapshotStore.Snapshot snapshot) {
        this(parent, snapshot, new Choice());
    }
    /**
     * The Choice arrives as a parameter so the callback lambda passed to super can capture it,
     * since fields cannot be read before the super call completes.
     */
    private RestoreConfirmationScreen(Screen parent, SnapshotStore.Snapshot snapshot, Choice choice) {
        super(confirmed -> {
            Minecraft.getInstance().gui.setScreen(parent);
            // The parent screen is shown first, then the restore runs with the flag's value at
            // click time, not its value when the dialog opened.
            if (confirmed) BackupClient.restore(snapshot, choice.createProtection);
        }, Component.literal("确认读档"), Component.literal("是否恢复备份“" + snapshot.label() + "”？当前世界将回到该备份的状态。"),
                Component.literal("确认读档"), Component.literal("取消"));
        this.choice = choice;
    }

    @Override
    protected void init() { layout.removeChildren(); super.init(); }

    @Override
    protected void addAdditionalText() {
        // The checkbox is built from choice.createProtection and writes every change back to it;
        // maxWidth is clamped to at least 1 when the screen is 50 pixels wide or less.
        layout.addChild(Checkbox.builder(
                        Component.literal("创建读档前保护副本"), this.font)
                .selected(choice.createProtection)
                .maxWidth(Math.max(1, width - 50))
                .onValueChange((checkbox, selected) -> choice.createProtection = selected)
                .tooltip(Tooltip.create(Component.literal("默认创建增量保护备份。取消勾选仅跳过这份备份，读档校验和中断恢复保护仍会执行。")))
                .build());
    }

    /** Held outside the widgets so the choice survives widget rebuilds and resizes. */
    private static final class Choice { boolean createProtection = true; }
}
