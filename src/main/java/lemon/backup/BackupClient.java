/*
 * Creates, renames, deletes and restores snapshots of the open singleplayer world, storing them
 * under the game directory's quick-backups folder through SnapshotStore. The static busy flag
 * works as a one-operation-at-a-time lock, and status carries progress text for the screens. The
 * catalog revision counter is bumped when an operation finishes or fails. Backups run on the
 * server thread after capturing player states and flushing the world. A restore can take a
 * protective backup first. It then disconnects, waits for the server to stop, swaps the files and
 * reopens the world. Player states from a marker file are applied on the reopened world's first
 * tick.
 */
package lemon.backup;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class BackupClient implements ClientModInitializer {
    /**
     * Written from the client, server and pool threads as work progresses; readers see only the
     * latest message.
     */
    public static volatile String status = "默认增量备份；全量备份独立保存整份世界";
    /**
     * busy is set when an operation starts and cleared on success or in fail; restoreFailed
     * records whether the last marker-driven player restore failed.
     */
    public static volatile boolean busy, restoreFailed;
    /**
     * Screens can compare this value with an earlier one to tell that the snapshot catalog or
     * world state changed.
     */
    private static final AtomicLong CATALOG_REVISION = new AtomicLong();
    /**
     * Set by the restore step and held until the reopened world's first tick, where it is deleted
     * only after the sibling-folder checks there pass.
     */
    private static volatile Path rollback;
    /**
     * Set together with pendingMarker when a started server has a restore marker, and consumed by
     * that server's first tick.
     */
    private static volatile MinecraftServer pendingServer;
    private static volatile Path pendingMarker;

    static long catalogRevision() {
        return CATALOG_REVISION.get();
    }

    /**
     * Fired after player states are applied and the world is saved, but before the marker is
     * deleted; the array-backed invoker calls each registered listener in turn.
     */
    public static final Event<Consumer<MinecraftServer>> RESTORED =
        EventFactory.createArrayBacked(Consumer.class, listeners -> server -> {
            for (Consumer<MinecraftServer> listener : listeners) listener.accept(server);
        });

    /**
     * A new store is built on each call, rooted at gameDirectory/quick-backups, so no store state
     * carries over between operations.
     */
    static SnapshotStore store() {
        return new SnapshotStore(Minecraft.getInstance().gameDirectory.toPath().resolve("quick-backups"));
    }

    /**
     * Every public entry point checks this, so backups only run for a local world that has not
     * been opened to LAN.
     */
    public static boolean available() {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        return server != null && !server.isPublished();
    }

    /**
     * The id is the world folder's name, so a world at saves/MyWorld gives "MyWorld"; snapshots
     * are matched to the open world by comparing against it.
     */
    public static String worldId() {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        return server == null ? null : server.getWorldPath(LevelResource.ROOT)
            .toAbsolutePath().normalize().getFileName().toString();
    }

    public static void open(Screen parent) {
        Minecraft.getInstance().gui.setScreen(new BackupScreen(parent));
    }

    /**
     * Bumps the revision even on failure so views refresh, and releases the busy lock so a new
     * operation can start.
     */
    static void fail(Throwable e) {
        CATALOG_REVISION.incrementAndGet();
        busy = false;
        status = "失败：" + e.getMessage();
        e.printStackTrace();
    }

    public static CompletableFuture<SnapshotStore.Snapshot> rename(
        SnapshotStore.Snapshot sn, String name) {
        // Rejected before manage runs, so a mismatch never takes the busy lock.
        if (!Objects.equals(sn.world(), worldId()))
            return CompletableFuture.failedFuture(new IllegalStateException("备份不属于当前世界"));
        return manage(() -> store().rename(sn.world(), sn.id(), name),
            v -> "已命名：" + v.label());
    }

    public static CompletableFuture<SnapshotStore.DeleteResult> delete(
        String world, Collection<String> ids) {
        // Copied up front so later changes to the caller's collection cannot alter what the
        // asynchronous delete removes.
        var selected = List.copyOf(ids);
        if (!Objects.equals(world, worldId()))
            return CompletableFuture.failedFuture(new IllegalStateException("备份不属于当前世界"));
        return manage(() -> store().delete(world, selected, s -> status = s),
            v -> "已删除 " + v.count() + " 个备份，释放 " + BackupScreen.size(v.reclaimedBytes())
                + (v.cleanupPending() ? "；部分磁盘清理已保守跳过" : ""));
    }

    /**
     * Shared wrapper for catalog-only actions. busy is set on the calling thread before the async
     * task is queued, so a second call fails at once until this one ends. The action runs on the
     * common pool. On success the status is set first, then the revision is bumped and busy
     * cleared. On failure fail() runs and the error is rethrown wrapped, completing the future
     * exceptionally.
     */
    private static <T> CompletableFuture<T> manage(Callable<T> action, Function<T, String> success) {
        if (!available() || busy)
            return CompletableFuture.failedFuture(new IllegalStateException("当前无法管理备份"));
        busy = true; status = "正在处理备份记录…";
        return CompletableFuture.supplyAsync(() -> {
            try {
                T result = action.call();
                status = success.apply(result);
                CATALOG_REVISION.incrementAndGet();
                busy = false;
                return result;
            } catch (Throwable e) {
                fail(e);
                throw new CompletionException(e);
            }
        });
    }

    public static CompletableFuture<SnapshotStore.Snapshot> backup(boolean full, String label) {
        return backup(full, label, null);
    }

    public static CompletableFuture<SnapshotStore.Snapshot> backup(boolean full, String label,
        SnapshotStore.Snapshot replace) {
        return backup(full, label, replace, false);
    }

    /**
     * keepBusy leaves busy set after success, so restore keeps the lock between its protective
     * backup and the shutdown.
     */
    private static CompletableFuture<SnapshotStore.Snapshot> backup(boolean full, String label,
        SnapshotStore.Snapshot replace, boolean keepBusy) {
        CompletableFuture<SnapshotStore.Snapshot> future = new CompletableFuture<>();
        if (!available() || busy) {
            future.completeExceptionally(new IllegalStateException("仅支持未开放局域网的本地单人世界"));
            return future;
        }
        if (replace != null && !Objects.equals(replace.world(), worldId())) {
            future.completeExceptionally(new IllegalStateException("备份不属于当前世界"));
            return future;
        }
        busy = true; status = "正在同步保存玩家、区块和世界数据…";
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        // Capture and save are queued on the server thread so they run between ticks rather than
        // alongside them.
        server.execute(() -> {
            try {
                // Player states are captured before the flush and passed to the store, which keeps
                // them with the snapshot.
                JsonArray states = PlayerStates.capture(server);
                // A false return from the save is turned into an exception, so no snapshot is
                // taken of a partly flushed world.
                if (!server.saveEverything(true, true, true)) throw new IOException("World flush failed");
                SnapshotStore.Snapshot snapshot;
                if (replace == null) {
                    snapshot = store().backup(server.getWorldPath(LevelResource.ROOT),
                        full, label, states, s -> status = s);
                    status = "完成：" + snapshot.mode() + "，写入 "
                        + BackupScreen.size(snapshot.writtenBytes());
                } else {
                    // The replace result carries the new snapshot plus reclaimed byte count and
                    // whether cleanup is pending.
                    var result = store().replace(server.getWorldPath(LevelResource.ROOT),
                        replace, full, label, states, s -> status = s);
                    snapshot = result.snapshot();
                    status = "已替换：" + snapshot.label() + "，写入 "
                        + BackupScreen.size(snapshot.writtenBytes()) + "，释放 "
                        + BackupScreen.size(result.reclaimedBytes())
                        + (result.cleanupPending() ? "；部分文件清理待处理" : "");
                }
                CATALOG_REVISION.incrementAndGet();
                if (!keepBusy) busy = false;
                future.complete(snapshot);
            } catch (Throwable e) { fail(e); future.completeExceptionally(e); }
        });
        return future;
    }

    public static void restore(SnapshotStore.Snapshot target) {
        restore(target, true);
    }

    /**
     * With createProtection false, no backup is taken, but busy is still set so nothing else
     * starts during the restore.
     */
    public static void restore(SnapshotStore.Snapshot target, boolean createProtection) {
        if (!available() || busy) return;
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        // The world path is resolved now, while the server is still running; it is used after
        // shutdown.
        Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        if (!target.world().equals(worldId()))
            { status = "备份不属于当前世界"; return; }
        // Player data is checked before any backup or shutdown, so a failure here leaves the open
        // world untouched.
        try { PlayerStates.requireRestorable(target.players()); }
        catch (Exception e) { fail(e); return; }
        CompletableFuture<SnapshotStore.Snapshot> protection;
        if (createProtection) protection = backup(false, "读档前自动保护", null, true);
        else { busy = true; protection = CompletableFuture.completedFuture(null); }
        protection.whenComplete((saved, failure) -> {
            // If the protective backup failed, fail() has already released busy and set the
            // status, so the restore is dropped and the world stays open.
            if (failure != null) return;
            // Disconnecting and changing screens are done on the client thread.
            mc.execute(() -> {
                busy = true; status = "正在关闭世界并等待文件锁释放…";
                mc.disconnect(new ProgressScreen(), false);
                mc.gui.setScreen(new ProgressScreen());
                // The wait runs off the client thread so the progress screen keeps rendering.
                CompletableFuture.runAsync(() -> {
                    try {
                        // Polling every 50 ms against a 90 s deadline allows about 1800 checks; a
                        // timeout throws before store().restore, so no files are replaced.
                        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
                        while (!server.isStopped()) {
                            if (System.nanoTime() > deadline) throw new IOException(
                                "World shutdown timeout; no files replaced");
                            Thread.sleep(50);
                        }
                        rollback = store().restore(target, world, s -> status = s);
                        status = "校验通过，正在重新进入世界…";
                        // The world is reopened on the client thread; its callback releases busy
                        // and returns to the title screen.
                        mc.execute(() -> mc.createWorldOpenFlows().openWorld(
                            target.world(), () -> {
                                busy = false; mc.gui.setScreen(new TitleScreen());
                            }));
                    } catch (Throwable e) { fail(e); }
                });
            });
        });
    }

    @Override
    public void onInitializeClient() {
        try {
            // Recovery runs once at client start over every folder in saves. A warning message set
            // afterwards replaces the reverted-count message.
            RestoreTransactions.Recovery recovery = RestoreTransactions
                .recoverAll(Minecraft.getInstance().gameDirectory.toPath().resolve("saves"));
            if (recovery.reverted() > 0)
                status = "已找回 " + recovery.reverted() + " 个被中断还原的原存档";
            if (!recovery.warnings().isEmpty())
                status = String.join("；", recovery.warnings());
        } catch (Exception e) {
            status = "还原中断检查失败，副本已保留：" + e.getMessage();
            e.printStackTrace();
        }
        // Each click of the key (66 is B) opens the backup screen over the screen that is showing.
        KeyMapping openKey = KeyBindingHelper.registerKeyBinding(
            new KeyMapping("key.lemon_backup.open", 66, "key.categories.misc"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (openKey.consumeClick()) open(client.gui.screen());
        });
        // A marker file in the world root means this start is the reopen after a restore.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            Path marker = server.getWorldPath(LevelResource.ROOT).resolve(".quick-backup-restore.json");
            if (Files.exists(marker)) {
                pendingServer = server;
                pendingMarker = marker;
            }
        });
        // Player states from a restore marker are applied on the first tick of the reopened world.
        ServerTickEvents.START_SERVER_TICK.register(server -> {
            // Only the server recorded at start is handled, compared by identity.
            if (pendingServer != server) return;
            // The pending fields are cleared before processing, so a failure is not retried on
            // every tick.
            Path marker = pendingMarker; pendingServer = null; pendingMarker = null;
            try {
                JsonArray rows = JsonParser.parseString(Files.readString(marker)).getAsJsonArray();
                PlayerStates.restore(server, rows);
                if (!server.saveEverything(true, true, true))
                    throw new IOException("Restored world flush failed; recovery copy retained");
                // busy is released here, which ends the lock that restore held from its protective
                // backup through shutdown and reopen.
                restoreFailed = false;
                CATALOG_REVISION.incrementAndGet();
                busy = false;
                RESTORED.invoker().accept(server);
                // The marker is deleted only after player states are saved and listeners have run.
                Files.delete(marker);
                boolean cleaned = RestoreTransactions.complete(
                    server.getWorldPath(LevelResource.ROOT));
                status = "读档完成；世界和假人状态已恢复" + (cleaned ? "" : "；保护副本清理待处理");
                Path old = rollback; rollback = null;
                // The old tree is deleted in the background only when cleanup succeeded, its name
                // has the expected prefix and it sits in the same parent folder as the world.
                if (cleaned && old != null && old.getFileName().toString()
                    .startsWith(".quick-backup-before-") && old.getParent().equals(server
                    .getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getParent())) {
                    CompletableFuture.runAsync(() -> {
                        try { SnapshotStore.deleteTree(old); }
                        catch (Exception e) { e.printStackTrace(); }
                    });
                }
            } catch (Throwable e) {
                // The status set here replaces the message fail() just wrote, and restoreFailed
                // stays true until a later restore succeeds.
                restoreFailed = true;
                fail(e);
                status = "假人恢复失败，保护副本已保留：" + e.getMessage();
            }
        });
    }
}
