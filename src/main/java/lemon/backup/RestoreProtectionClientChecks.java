/*
 * Runs a graphical acceptance test of the restore-protection checkbox, but only when a system
 * property enables it. A phase counter, advanced on each client tick, creates a fresh creative
 * world, takes a baseline backup, exercises the checkbox through clicks, resize, rebuild and
 * cancel, and then restores once unchecked and once checked. After each restore it checks the
 * marker file, the block at BLOCK, catalog counts, the protection snapshot's hash and leftover
 * journal files. Each passed check appends a line to a text log. Any thrown error or a six-minute
 * timeout ends the run through finish, which writes a JSON report and stops the client.
 */
package lemon.backup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

/** End-to-end graphical check of the unchecked and checked restore-protection paths. */
public final class RestoreProtectionClientChecks implements ClientModInitializer {
    private static final String WORLD = "RestoreProtectionAcceptance";
    private static final String MARKER = "restore-choice-world-marker.txt";
    private static final BlockPos BLOCK = new BlockPos(2, 64, 2);
    /**
     * ticks counts in-world ticks and is reset when a phase needs frames to render before a
     * screenshot; titleTicks counts consecutive quiet ticks on the title screen.
     */
    private int phase, ticks, checks, titleTicks;
    /**
     * opened makes the preflight checks run once; finished makes the tick listener ignore every
     * tick after finish.
     */
    private boolean opened, finished;
    private long started;
    private Path output;
    /**
     * Server instance from just before a restore; a different instance afterwards means the world
     * was reloaded.
     */
    private MinecraftServer previousServer;
    private java.util.concurrent.CompletableFuture<?> work;
    private java.util.concurrent.CompletableFuture<SnapshotStore.Snapshot> backup;
    private SnapshotStore.Snapshot target;
    private BackupScreen parent;
    /**
     * The world-warning screen already answered, so each new warning instance is clicked exactly
     * once.
     */
    private net.minecraft.client.gui.screens.Screen acceptedWorldWarning;
    private String expectedProtectionHash;

    @Override public void onInitializeClient() {
        // Boolean.getBoolean reads a JVM system property; without it no tick listener is
        // registered at all.
        if (!Boolean.getBoolean("backup.restoreChoice.acceptance")) return;
        var client = Minecraft.getInstance();
        output = client.gameDirectory.toPath().resolve("restore-protection-client-checks.txt");
        started = System.nanoTime();
        ClientTickEvents.END_CLIENT_TICK.register(c -> {
            if (finished) return;
            // Any Throwable, including failed checks, goes to finish, which records it and stops
            // the client.
            try { tick(c); } catch (Throwable error) { finish(c, error); }
        });
    }

    /**
     * Throws with the current phase on failure; on success counts the check and appends a PASS
     * line.
     */
    private void check(boolean value, String label) throws Exception {
        if (!value) throw new AssertionError(label + " phase=" + phase);
        ++checks;
        Files.writeString(output, "PASS " + label + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private void tick(Minecraft c) throws Exception {
        if (System.nanoTime() - started > TimeUnit.MINUTES.toNanos(6)) throw new AssertionError("acceptance timed out phase=" + phase);
        if (!opened) {
            // The run refuses to start unless the run directory carries its marker file and the
            // test world does not yet exist, so no existing save is opened.
            check(Files.isRegularFile(c.gameDirectory.toPath().resolve(".backup-restore-choice-acceptance")), "explicit isolated run-directory marker exists");
            check(!Files.exists(c.gameDirectory.toPath().resolve("saves").resolve(WORLD)), "acceptance creates a new world and never opens an existing save");
            opened = true;
        }
        // The onboarding screen is replaced by the title screen so phase 0 can begin.
        if (c.gui.screen() instanceof net.minecraft.client.gui.screens.AccessibilityOnboardingScreen) { c.gui.setScreen(new net.minecraft.client.gui.screens.TitleScreen()); return; }
        if (phase == 0 && c.gui.screen() instanceof net.minecraft.client.gui.screens.TitleScreen) {
            // Any overlay resets the counter; world creation waits for 40 consecutive overlay-free
            // title ticks.
            if (c.gui.overlay() != null) { titleTicks = 0; return; }
            if (++titleTicks < 40) return;
            // Phase moves to 1 before creating the world so creation is never triggered twice.
            phase = 1;
            c.createWorldOpenFlows().createFreshLevel(WORLD,
                    new net.minecraft.world.level.LevelSettings(WORLD, net.minecraft.world.level.GameType.CREATIVE,
                            new net.minecraft.world.level.LevelSettings.DifficultySettings(net.minecraft.world.Difficulty.PEACEFUL, false, false),
                            true, net.minecraft.world.level.WorldDataConfiguration.DEFAULT),
                    new net.minecraft.world.level.levelgen.WorldOptions(20261021L, false, false),
                    net.minecraft.world.level.levelgen.presets.WorldPresets::createTestWorldDimensions, c.gui.screen());
            return;
        }
        // Each world warning is answered by clicking its skip button, found by its translated
        // text.
        if (c.gui.screen() instanceof net.minecraft.client.gui.screens.BackupConfirmScreen) {
            if (c.gui.screen() != acceptedWorldWarning) {
                acceptedWorldWarning = c.gui.screen();
                clickButton(acceptedWorldWarning, net.minecraft.network.chat.Component.translatable("selectWorld.backupJoinSkipButton").getString());
            }
            return;
        }
        // Everything below runs only while a player, level and integrated server exist, so ticks
        // counts only in-world ticks.
        if (c.player == null || c.level == null || c.getSingleplayerServer() == null) return;
        ++ticks;

        // After 45 in-world ticks, the active world must be the test world by both id and on-disk
        // path.
        if (phase == 1 && ticks > 45) {
            check(BackupClient.worldId().equals(WORLD)
                            && c.getSingleplayerServer().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).toAbsolutePath().normalize().equals(c.gameDirectory.toPath().resolve("saves").resolve(WORLD).toAbsolutePath().normalize()),
                    "only the newly created isolated acceptance world is active");
            work = mutate(c, "baseline", true);
            phase = 2;
        } else if (phase == 2 && work.isDone()) {
            work.join(); backup = BackupClient.backup(false, "RestoreChoiceBaseline"); phase = 3;
        } else if (phase == 3 && backup.isDone() && !BackupClient.busy) {
            target = backup.join(); check(catalog().size() == 1, "one initial baseline snapshot exists");
            parent = new BackupScreen(c.gui.screen());
            // checkbox reads whichever screen is current, so this check needs confirmRestore to
            // have opened the confirmation dialog.
            c.gui.setScreen(parent); parent.confirmRestore(target); check(checkbox(c).selected(), "new restore confirmation defaults to protection enabled");
            phase = 4; ticks = 0;
        } else if (phase == 4 && ticks > 8) {
            // Waiting more than 8 ticks lets the dialog render before the screenshot.
            screenshot(c, "restore-choice-default.png");
            click(c.gui.screen(), checkbox(c)); check(!checkbox(c).selected(), "first left click removes the checkmark");
            click(c.gui.screen(), checkbox(c)); check(checkbox(c).selected(), "second left click restores the checkmark");
            // A third click leaves the box unchecked; the screen is then shrunk by 8 pixels each
            // way and restored to test that the choice survives resizing.
            click(c.gui.screen(), checkbox(c)); var screen = c.gui.screen(); int width = screen.width, height = screen.height;
            screen.resize(width - 8, height - 8); check(!checkbox(c).selected(), "resize preserves the unchecked choice");
            screen.resize(width, height);
            // rebuildWidgets is not public, so reflection invokes it to force a full rebuild.
            var rebuild = net.minecraft.client.gui.screens.Screen.class.getDeclaredMethod("rebuildWidgets"); rebuild.setAccessible(true); rebuild.invoke(screen);
            check(!checkbox(c).selected(), "full widget rebuild preserves the unchecked choice");
            check(screen.children().stream().filter(net.minecraft.client.gui.components.Checkbox.class::isInstance).count() == 1,
                    "widget rebuild creates exactly one protection checkbox");
            clickButton(screen, "取消"); check(c.gui.screen() == parent, "cancel returns to the backup list");
            check(!BackupClient.busy && catalog().size() == 1, "cancel performs no backup or restore");
            // Reopening builds a new dialog with a new Choice, so it must start checked again.
            parent.confirmRestore(target); check(checkbox(c).selected(), "cancel and reopen resets the default to checked");
            // The world is changed away from the baseline (diamond block, new marker text) before
            // the unprotected restore.
            clickButton(c.gui.screen(), "取消"); work = mutate(c, "before-unprotected", false); phase = 5;
        } else if (phase == 5 && work.isDone()) {
            // One click unchecks the box for the unprotected restore.
            work.join(); parent.confirmRestore(target); click(c.gui.screen(), checkbox(c)); phase = 6; ticks = 0;
        } else if (phase == 6 && ticks > 8) {
            screenshot(c, "restore-choice-unchecked.png"); previousServer = c.getSingleplayerServer();
            // busy must already be true when the click returns, before any asynchronous work
            // finishes.
            clickButton(c.gui.screen(), "确认读档"); check(BackupClient.busy, "unchecked restore locks out parallel operations immediately"); phase = 7;
        } else if (phase == 7 && rejoined(c)) {
            work = verifyRestored(c); phase = 8;
        } else if (phase == 8 && work.isDone()) {
            // The first join rethrows any failure; the second reads the Boolean result.
            work.join(); check((Boolean) work.join(), "unchecked restore recovered baseline file and block state");
            check(catalog().size() == 1 && protectionCount() == 0, "unchecked restore does not create a catalog protection snapshot");
            check(!BackupClient.restoreFailed, "unchecked restore completes normal restoration callback");
            work = mutate(c, "before-protected", false); phase = 9;
        } else if (phase == 9 && work.isDone()) {
            // The marker's hash before the protected restore is what the protection snapshot must
            // record.
            work.join(); expectedProtectionHash = SnapshotStore.hash(world(c).resolve(MARKER));
            parent = new BackupScreen(c.gui.screen()); c.gui.setScreen(parent); parent.confirmRestore(target);
            check(checkbox(c).selected(), "protected second restore starts checked"); phase = 10; ticks = 0;
        } else if (phase == 10 && ticks > 8) {
            screenshot(c, "restore-choice-checked.png"); previousServer = c.getSingleplayerServer();
            clickButton(c.gui.screen(), "确认读档"); check(BackupClient.busy, "checked restore locks out parallel operations immediately"); phase = 11;
        } else if (phase == 11 && rejoined(c)) {
            work = verifyRestored(c); phase = 12;
        } else if (phase == 12 && work.isDone()) {
            check((Boolean) work.join(), "checked restore recovered baseline file and block state");
            check(catalog().size() == 2 && protectionCount() == 1, "checked restore creates exactly one named protection snapshot");
            // The protection snapshot is found by its label; if none exists, orElseThrow fails the
            // run.
            var protection = catalog().stream().filter(s -> s.label().equals("读档前自动保护")).findFirst().orElseThrow();
            check(protection.files().get(MARKER).hash().equals(expectedProtectionHash), "protection snapshot captures the exact pre-restore marker contents");
            check(!BackupClient.restoreFailed && !Files.exists(world(c).resolve(".quick-backup-restore.json")), "checked restore completes player recovery and removes the pending marker");
            // The saves directory stream is closed by try-with-resources; no transaction journal
            // entry may remain there.
            try (var saves = Files.list(world(c).getParent())) {
                check(saves.noneMatch(p -> p.getFileName().toString().startsWith(".quick-backup-transaction-")), "successful restore completes its transaction journal");
            }
            // A parentless backup screen is opened for the final catalog screenshot.
            c.gui.setScreen(new BackupScreen(null)); phase = 13; ticks = 0;
        } else if (phase == 13 && ticks > 8) {
            screenshot(c, "restore-choice-final-catalog.png"); finish(c, null);
        }
    }

    /**
     * A restore is treated as finished once the integrated server instance has changed and the
     * client is no longer busy.
     */
    private boolean rejoined(Minecraft c) { return c.getSingleplayerServer() != previousServer && !BackupClient.busy; }
    /**
     * Runs on the server's executor so world edits happen on the server thread. It writes the
     * marker text, lays a 9x9 stone floor at y 63 (x and z from -4 to 4, 81 blocks), and puts gold
     * at BLOCK for the baseline or diamond otherwise. Every player is moved to 0.5, 64, 0.5 in
     * creative. Checked exceptions are wrapped in CompletionException so the future fails.
     */
    private java.util.concurrent.CompletableFuture<Void> mutate(Minecraft c, String marker, boolean baseline) {
        var server = c.getSingleplayerServer();
        return java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                Files.writeString(world(c).resolve(MARKER), marker);
                var level = server.overworld();
                for (int x = -4; x <= 4; ++x) for (int z = -4; z <= 4; ++z) level.setBlock(new BlockPos(x, 63, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
                level.setBlock(BLOCK, (baseline ? net.minecraft.world.level.block.Blocks.GOLD_BLOCK : net.minecraft.world.level.block.Blocks.DIAMOND_BLOCK).defaultBlockState(), 3);
                for (var player : server.getPlayerList().getPlayers()) { player.setPos(0.5, 64, 0.5); player.setGameMode(net.minecraft.world.level.GameType.CREATIVE); }
            } catch (Exception error) { throw new java.util.concurrent.CompletionException(error); }
        }, server);
    }
    /**
     * On the server thread, yields true only if the marker reads exactly "baseline" and BLOCK
     * holds gold, that is, the baseline state written by mutate.
     */
    private java.util.concurrent.CompletableFuture<Boolean> verifyRestored(Minecraft c) {
        var server = c.getSingleplayerServer();
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try { return Files.readString(world(c).resolve(MARKER)).equals("baseline")
                    && server.overworld().getBlockState(BLOCK).is(net.minecraft.world.level.block.Blocks.GOLD_BLOCK); }
            catch (Exception error) { throw new java.util.concurrent.CompletionException(error); }
        }, server);
    }
    private static Path world(Minecraft c) { return c.getSingleplayerServer().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).toAbsolutePath().normalize(); }
    private java.util.List<SnapshotStore.Snapshot> catalog() throws Exception { return BackupClient.store().list(WORLD); }
    private long protectionCount() throws Exception { return catalog().stream().filter(s -> s.label().equals("读档前自动保护")).count(); }
    /**
     * Returns the first Checkbox child of the current screen and throws if there is none.
     */
    private static net.minecraft.client.gui.components.Checkbox checkbox(Minecraft c) {
        return c.gui.screen().children().stream().filter(net.minecraft.client.gui.components.Checkbox.class::isInstance)
                .map(net.minecraft.client.gui.components.Checkbox.class::cast).findFirst().orElseThrow();
    }
    /**
     * Matches a button by its visible text and throws if none matches.
     */
    private static void clickButton(net.minecraft.client.gui.screens.Screen screen, String text) {
        var button = screen.children().stream().filter(w -> w instanceof net.minecraft.client.gui.components.Button b && b.getMessage().getString().equals(text))
                .map(net.minecraft.client.gui.components.Button.class::cast).findFirst().orElseThrow();
        click(screen, button);
    }
    /**
     * Clicks the widget's centre with button 0. The widget found at that point must be the widget
     * itself, or the click is called obscured. mouseClicked must report the click handled before
     * the release is sent.
     */
    private static void click(net.minecraft.client.gui.screens.Screen screen, net.minecraft.client.gui.components.AbstractWidget widget) {
        var event = new net.minecraft.client.input.MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, new net.minecraft.client.input.MouseButtonInfo(0, 0));
        if (screen.getChildAt(event.x(), event.y()).orElse(null) != widget) throw new AssertionError("click target is obscured: " + widget.getMessage().getString());
        if (!screen.mouseClicked(event, false)) throw new AssertionError("left click was not handled: " + widget.getMessage().getString());
        screen.mouseReleased(event);
    }
    /**
     * Captures the main render target at scale 1 into the game directory; the completion message
     * is ignored.
     */
    private static void screenshot(Minecraft c, String name) { net.minecraft.client.Screenshot.grab(c.gameDirectory, name, c.gameRenderer.mainRenderTarget(), 1, ignored -> {}); }
    private void finish(Minecraft c, Throwable error) {
        // Set first so no later tick reenters the test, even if writing the report fails.
        finished = true;
        try {
            var report = new com.google.gson.JsonObject();
            report.addProperty("passed", error == null); report.addProperty("checks", checks); report.addProperty("phase", phase);
            if (error != null) { error.printStackTrace(); report.addProperty("error", error.toString()); }
            // The JSON report records pass state, check count, the phase reached and, on failure,
            // the error text.
            Files.writeString(c.gameDirectory.toPath().resolve("restore-protection-client-checks.json"), new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(report));
            Files.writeString(output, (error == null ? "ALL_RESTORE_PROTECTION_CLIENT_CHECKS " + checks : "FAIL " + error) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception writingError) { writingError.printStackTrace(); }
        // The client stops whether or not the report could be written.
        c.stop();
    }
}
