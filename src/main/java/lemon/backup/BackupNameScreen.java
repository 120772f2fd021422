/*
 * Dialog for starting a backup with a chosen name, renaming an existing snapshot, or replacing one
 * of the parent screen's listed snapshots. A null snapshot means create mode, which offers a
 * new-or-replace toggle and a target picker; otherwise only the name is edited. The typed draft,
 * toggle and target index are fields, so they survive init running again after a resize or a
 * cancelled confirmation. tick recomputes labels, visibility and enabled state each tick and after
 * each toggle or step.
 */
package lemon.backup;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BackupNameScreen extends Screen {
    final BackupScreen parent;
    final SnapshotStore.Snapshot snapshot;
    final boolean full;
    EditBox name; Button save, mode, target, previous, next;
    boolean replace;
    /**
     * Index into parent.entries of the snapshot that replace mode would overwrite.
     */
    int targetIndex;
    String draft;

    BackupNameScreen(BackupScreen parent, SnapshotStore.Snapshot snapshot, boolean full) {
        super(Component.literal(snapshot == null ? "备份方式与名称" : "修改备份名称"));
        this.parent = parent; this.snapshot = snapshot; this.full = full;
        // With exactly one snapshot selected in the parent, the picker starts on it; otherwise it
        // starts at index 0.
        if (parent.selected.size() == 1) for (int i = 0; i < parent.entries.size(); i++)
            if (parent.selected.contains(parent.entries.get(i).id())) targetIndex = i;
    }

    private SnapshotStore.Snapshot replacement() {
        // Returns null when replace mode is off or there is nothing to replace, which the save
        // handler treats as a plain create or rename.
        return replace && !parent.entries.isEmpty() ? parent.entries.get(targetIndex) : null;
    }

    private void choose(int step) {
        // floorMod wraps both ways: with 3 entries, index 0 stepping -1 gives 2, and index 2
        // stepping +1 gives 0.
        targetIndex = Math.floorMod(targetIndex + step, parent.entries.size());
        tick();
    }

    @Override
    protected void init() {
        // The width is capped at 360 with a 16-pixel margin each side, and the block is centered
        // horizontally.
        int w = Math.min(360, width - 32), x = (width - w) / 2;
        int y = height / 2 - 60;
        name = addRenderableWidget(new EditBox(font, x, y, w, 20, Component.literal("备份名称")));
        name.setMaxLength(64);
        // The draft takes priority, so text typed before a resize or a cancelled confirmation is
        // kept.
        name.setValue(draft != null ? draft
            : snapshot != null ? snapshot.label() : full ? "手动全量" : "手动增量");
        name.setResponder(value -> draft = value);
        mode = addRenderableWidget(Button.builder(Component.empty(),
            b -> { replace = !replace; tick(); }).bounds(x, y + 26, w, 20).build());
        previous = addRenderableWidget(Button.builder(Component.literal("←"),
            b -> choose(-1)).bounds(x, y + 52, 28, 20).build());
        target = addRenderableWidget(Button.builder(Component.empty(), b -> {})
            .bounds(x + 32, y + 52, w - 64, 20).build());
        next = addRenderableWidget(Button.builder(Component.literal("→"),
            b -> choose(1)).bounds(x + w - 28, y + 52, 28, 20).build());
        save = addRenderableWidget(Button.builder(Component.empty(), b -> {
            String value = name.getValue().strip();
            // A blank name (after strip) does nothing.
            if (value.isEmpty()) return;
            draft = value;
            SnapshotStore.Snapshot chosen = replacement();
            if (chosen != null) Minecraft.getInstance().gui.setScreen(new ConfirmScreen(
                confirmed -> {
                    if (confirmed) {
                        Minecraft.getInstance().gui.setScreen(parent);
                        BackupClient.backup(full, value, chosen);
                    } else Minecraft.getInstance().gui.setScreen(this);
                }, Component.literal("确认替换备份"),
                Component.literal("是否用当前世界状态替换“" + chosen.label()
                    + "”，并命名为“" + value + "”？原备份内容和文件将被替换，不能撤销；其他备份仍可独立恢复。"),
                Component.literal("确认替换"), Component.literal("取消")));
            else {
                // The returned futures are not awaited; progress and results appear through
                // BackupClient.status on the parent screen.
                if (snapshot == null) BackupClient.backup(full, value);
                else BackupClient.rename(snapshot, value);
                Minecraft.getInstance().gui.setScreen(parent);
            }
        }).bounds(x, y + 84, (w - 8) / 2, 20).build());
        addRenderableWidget(Button.builder(Component.literal("取消"),
            b -> onClose()).bounds(x + (w + 8) / 2, y + 84, (w - 8) / 2, 20).build());
        setInitialFocus(name); tick();
    }

    @Override
    public void tick() {
        save.active = !BackupClient.busy && !name.getValue().strip().isEmpty();
        mode.visible = snapshot == null;
        // Replacing is offered only when the parent lists at least one snapshot.
        mode.active = !BackupClient.busy && !parent.entries.isEmpty();
        mode.setMessage(Component.literal(replace ? "保存方式：替换已有备份" : "保存方式：新建备份（默认）"));
        boolean showTarget = snapshot == null && replace && !parent.entries.isEmpty();
        next.visible = showTarget; previous.visible = showTarget; target.visible = showTarget;
        previous.active = next.active = !BackupClient.busy && parent.entries.size() > 1;
        // The target button is only a label; the arrows do the choosing.
        this.target.active = false;
        var chosen = replacement();
        if (chosen != null) {
            String label = "替换目标：" + chosen.label();
            this.target.setMessage(Component.literal(
                font.plainSubstrByWidth(label, this.target.getWidth() - 12)));
            this.target.setTooltip(Tooltip.create(Component.literal(
                label + "（" + (targetIndex + 1) + " / " + parent.entries.size() + "）")));
        }
        save.setMessage(Component.literal(snapshot != null ? "保存名称"
            : replace ? "替换备份…" : "开始新建备份"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);
        g.centeredText(font, title, width / 2, height / 2 - 88, -1);
        g.centeredText(font, full ? "当前类型：全量备份" : "当前类型：增量备份",
            width / 2, height / 2 - 74, 0xFFAAAAAA);
        g.centeredText(font, "名称最多64个字符；不会改变世界存档名称",
            width / 2, height / 2 + 56, 0xFFAAAAAA);
    }

    @Override public void onClose() { Minecraft.getInstance().gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return true; }
}
