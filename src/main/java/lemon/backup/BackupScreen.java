/*
 * A paused menu screen that lists the current world's snapshots in pages, lets the player select
 * several of them, and sends backup, rename, delete and restore requests to BackupClient. init()
 * reloads the catalog through BackupClient.store() unless a local redraw asked to reuse entries
 * and the catalog revision is unchanged. It then rebuilds every widget and records the action
 * buttons in operations in a fixed order. tick() watches BackupClient.busy and the catalog
 * revision, rebuilding when either changes and otherwise only toggling which buttons are active.
 * The selection set and page survive rebuilds, so they are trimmed and clamped on each init.
 */
package lemon.backup;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class BackupScreen extends Screen {
    private static final String SAFETY_NOTICE = "虽然现在的备份 mod 已加入内容校验、并发锁、还原前保护副本和中断恢复；已测的进程中断、增量备份和还原场景都通过了。也给大佬看过代码，但是为了安全，重要备份尽可能使用全量备份";
    private List<FormattedCharSequence> noticeLines = List.of();
    private int noticeHeight;
    private int actionsY;
    private int listY;
    final Screen parent;
    List<SnapshotStore.Snapshot> entries = List.of();
    int page;
    boolean wasBusy;
    final Set<String> selected = new LinkedHashSet<>();
    private final java.util.List<Button> operations = new java.util.ArrayList<>();
    private boolean reuseEntries;
    private long loadedRevision = -1L;

    /**
     * Rebuilds widgets after a purely local change such as selection or paging without reloading
     * the catalog, unless a job is running now or was running at the last build; the finally block
     * clears the flag so later rebuilds from resize or tick do reload.
     */
    private void redraw() {
        reuseEntries = !BackupClient.busy && !wasBusy;
        try {
            rebuildWidgets();
        } finally {
            reuseEntries = false;
        }
    }

    public BackupScreen(Screen parent) {
        super(Component.literal("世界备份与快速读档"));
        this.parent = parent;
    }

    /**
     * Divides by 1,048,576 to get binary megabytes with one decimal, e.g. 3,145,728 bytes gives
     * "3.0 MiB"; Locale.ROOT keeps the decimal separator a dot.
     */
    public static String size(long bytes) { return String.format(Locale.ROOT, "%.1f MiB", bytes / 1_048_576D); }

    /**
     * Row count is the space between the list top and a 52 px footer divided by the 24 px row
     * height, e.g. height 400 and listY 150 give (400-150-52)/24 = 8; it never drops below 1, so
     * the page arithmetic never divides by zero.
     */
    private int rows() {
        return Math.max(1, (this.height - this.listY - 52) / 24);
    }

    private Button button(String text, int x, int y, int w, Runnable action) {
        return addRenderableWidget(Button.builder(Component.literal(text), b -> action.run()).bounds(x, y, w, 20).build());
    }

    private void name(SnapshotStore.Snapshot snapshot, boolean full) { Minecraft.getInstance().gui.setScreen(new BackupNameScreen(this, snapshot, full)); }

    /**
     * Only ids still present in entries are deleted, and the ids are copied into a fixed list so
     * later selection changes cannot alter the request; the message names at most five labels.
     */
    void confirmDelete(Collection<String> ids) {
        List<SnapshotStore.Snapshot> targets = entries.stream().filter(snapshot -> ids.contains(snapshot.id())).toList();
        if (targets.isEmpty()) return;
        List<String> exact = targets.stream().map(SnapshotStore.Snapshot::id).toList();
        String world = targets.getFirst().world();
        String names = String.join("、", targets.stream().limit(5).map(snapshot -> "“" + snapshot.label() + "”").toList());
        if (targets.size() > 5) names += "等";
        String message = "是否删除 " + targets.size() + " 个备份：" + names + "？此操作不能撤销，仅删除这些备份，不删除当前世界。";
        Minecraft.getInstance().gui.setScreen(new ConfirmScreen(ok -> {
            // Returns to this screen before deleting, so tick sees the busy flip and the revision
            // change and then rebuilds.
            Minecraft.getInstance().gui.setScreen(this);
            if (ok) {
                BackupClient.delete(world, exact);
            }
        }, Component.literal("确认删除备份"), Component.literal(message),
                Component.literal("确认删除"), Component.literal("取消")));
    }

    void confirmRestore(SnapshotStore.Snapshot snapshot) {
        // Ignored when no local world is available or a job is already running.
        if (BackupClient.available() && !BackupClient.busy) {
            Minecraft.getInstance().gui.setScreen(new RestoreConfirmationScreen(this, snapshot));
        }
    }

    @Override
    protected void init() {
        operations.clear();
        long revision = BackupClient.catalogRevision();
        if ((!reuseEntries || loadedRevision != revision) && BackupClient.available()) {
            // On failure the current revision is recorded anyway, so tick does not retry the load
            // on every tick.
            try { SnapshotStore store = BackupClient.store(); entries = store.list(BackupClient.worldId()); loadedRevision = revision; if (!store.catalogWarnings.isEmpty()) BackupClient.status = String.join("；", store.catalogWarnings); }
            catch (Exception exception) { BackupClient.fail(exception); loadedRevision = BackupClient.catalogRevision(); }
        }
        // Drops selections for snapshots that are no longer listed, e.g. after a deletion.
        selected.retainAll(entries.stream().map(SnapshotStore.Snapshot::id).toList());
        // The panel is centred, at most 640 px wide with an 8 px margin; at 640 px each of the
        // three top buttons is (640-12)/3 = 209 px wide.
        int x = Math.max(8, this.width / 2 - 320);
        int w = Math.min(640, this.width - 16);
        int unit = (w - 12) / 3;
        this.noticeLines = this.font.split(Component.literal(SAFETY_NOTICE), Math.max(1, w - 20));
        // The notice height pushes the action rows and list down; listY leaves 72 px for two
        // button rows plus the status line drawn at actionsY+50.
        this.noticeHeight = noticeLines.size() * this.font.lineHeight + 12;
        this.actionsY = 30 + noticeHeight + 8;
        this.listY = this.actionsY + 72;
        // Order matters: tick addresses the quick-restore button as index 2 and batch delete as
        // index 5.
        operations.add(button("增量备份（默认）", x, actionsY, unit, () -> name(null, false)));
        operations.add(button("全量备份", x + unit + 6, actionsY, unit, () -> name(null, true)));
        operations.add(button("快速读档上一个备份", x + 2 * (unit + 6), actionsY, unit, () -> { if (!entries.isEmpty()) confirmRestore(entries.getFirst()); }));
        operations.add(button("全选", x, actionsY + 24, 56, () -> { selected.addAll(entries.stream().map(SnapshotStore.Snapshot::id).toList()); redraw(); }));
        operations.add(button("清空选择", x + 60, actionsY + 24, 70, () -> { selected.clear(); redraw(); }));
        operations.add(button("批量删除（" + selected.size() + "）", x + 136, actionsY + 24, w - 136,
                () -> confirmDelete(java.util.List.copyOf(selected))));
        // Ceiling division, e.g. 17 entries at 8 rows give 3 pages; page is then clamped in case
        // deletions shrank the list.
        int pages = Math.max(1, (entries.size() + rows() - 1) / rows());
        page = Math.min(page, pages - 1);
        for (int i = page * rows(); i < Math.min(entries.size(), (page + 1) * rows()); i++) {
            SnapshotStore.Snapshot snapshot = entries.get(i);
            int y = listY + (i - page * rows()) * 24;
            operations.add(button(selected.contains(snapshot.id()) ? "✓" : "选", x, y, 22,
                    () -> { if (!selected.remove(snapshot.id())) selected.add(snapshot.id()); redraw(); }));
            // created is epoch milliseconds, shown in the system time zone.
            String time = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss").format(Instant.ofEpochMilli(snapshot.created()).atZone(ZoneId.systemDefault()));
            String label = snapshot.label() + " · " + time + " · " + snapshot.mode() + " · 写入" + size(snapshot.writtenBytes());
            int labelWidth = w - 174;
            // Labels wider than the button minus padding are cut and given an ellipsis; the
            // tooltip keeps the full text.
            String display = this.font.width(label) > labelWidth - 8 ? this.font.plainSubstrByWidth(label, labelWidth - 14) + "…" : label;
            Button entry = button(display, x + 26, y, labelWidth,
                    () -> BackupClient.status = "备份 " + snapshot.label() + "；世界大小 " + size(snapshot.logicalBytes())
                            + "；" + snapshot.players().size() + "名玩家（含假人）");
            entry.setTooltip(Tooltip.create(Component.literal(label)));
            operations.add(entry);
            operations.add(button("命名", x + w - 144, y, 44, () -> name(snapshot, false)));
            operations.add(button("删除", x + w - 96, y, 44, () -> confirmDelete(java.util.List.of(snapshot.id()))));
            operations.add(button("恢复", x + w - 48, y, 48, () -> confirmRestore(snapshot)));
        }
        // The footer buttons are not in operations, so tick never disables them; onClose itself
        // refuses to leave while busy.
        button("上一页", x, this.height - 32, 70, () -> { if (page > 0) { page--; redraw(); } });
        button((page + 1) + " / " + pages + " 页 · " + entries.size() + "个备份", x + 76, this.height - 32, Math.max(8, w - 228), () -> {});
        button("下一页", x + w - 146, this.height - 32, 70, () -> { if (page + 1 < pages) { page++; redraw(); } });
        button("返回", x + w - 70, this.height - 32, 70, this::onClose);
        // Remembers the busy state at build time so tick can detect when it flips.
        wasBusy = BackupClient.busy;
        tick();
    }

    @Override
    public void tick() {
        // Rebuild when the busy state flips or the catalog changed while idle; otherwise only refresh button states.
        if (wasBusy != BackupClient.busy || BackupClient.available() && !BackupClient.busy && loadedRevision != BackupClient.catalogRevision()) { rebuildWidgets(); return; }
        // Every listed operation is disabled while a job runs or when no local world is available.
        for (Button button : operations) button.active = BackupClient.available() && !BackupClient.busy;
        // Index 2 is the quick-restore button, index 5 the batch-delete button.
        if (entries.isEmpty() && operations.size() > 2) operations.get(2).active = false;
        if (operations.size() > 5) operations.get(5).active = BackupClient.available() && !BackupClient.busy && !selected.isEmpty();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) { super.extractRenderState(g, mouseX, mouseY, delta);
        g.centeredText(this.font, this.title, this.width / 2, 15, 0xFFFFFFFF);
        int x = Math.max(8, this.width / 2 - 320); int w = Math.min(640, this.width - 16);
        // Dark notice box with a 3 px accent bar on its left edge.
        g.fill(x, 30, x + w, 30 + noticeHeight, 0xEE322A18);
        g.fill(x, 30, x + 3, 30 + noticeHeight, 0xFFFFC857);
        for (int i = 0; i < noticeLines.size(); i++) g.text(this.font, noticeLines.get(i), x + 10, 36 + i * this.font.lineHeight, 0xFFFFDC83);
        String text = BackupClient.available() ? BackupClient.status : "仅支持本地单人世界；联机服务器需在服务端备份";
        // The status is clipped to the screen width rather than wrapped.
        g.centeredText(this.font, this.font.plainSubstrByWidth(text, this.width - 16), this.width / 2, actionsY + 50, 0xFFEEEEEE);
        if (entries.isEmpty()) g.centeredText(this.font, "暂无备份，点击上方按钮创建。", this.width / 2, listY + 5, 0xFFAAAAAA); }

    /**
     * Leaving is refused while a job is running.
     */
    @Override public void onClose() { if (!BackupClient.busy) Minecraft.getInstance().gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return true; }
}
