/*
 * Runs restores end to end through the backup screen and judges the world's files by note.txt.
 * Each test backs up W with the note reading before, changes the note, restores, and waits for the
 * world to reopen. It then inspects the screen, the note, and the .quick-backup-* leftovers beside
 * the worlds. The last test builds an interrupted restore on disk before the game starts, so that
 * recovery at start-up can be checked.
 */
package lemon.backup;

import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.WRITE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestoreJobsTest {
    @TempDir Path dir;

    private Path saves() { return dir.resolve("saves"); }

    private Path note() { return dir.resolve("saves/W/note.txt"); }

    /** Restore leftovers beside the worlds; the lock file stays by design. */
    private List<String> leftovers() throws IOException {
        try (Stream<Path> files = Files.list(saves())) {
            return files.map(path -> path.getFileName().toString())
                .filter(name -> name.startsWith(".quick-backup-") && !name.endsWith(".lock")).toList();
        }
    }

    /** Opens W holding note.txt "before", backs it up as "first", then writes "after". */
    private void backupFirst(Game game, String button) throws IOException {
        game.run("world W");
        Files.writeString(note(), "before");
        game.run("key b");
        game.run("wait 1");
        backup(game, button, "first");
        Files.writeString(note(), "after");
    }

    private static void backup(Game game, String button, String label) throws IOException {
        game.run("click " + button);
        game.run("type " + label);
        game.run("click 开始新建备份");
        // A finished backup appears as a row starting with its label and " · ", which is what this
        // waits for.
        game.until("show", label + " · ");
    }

    /** Waits for the reopened world and gives its backup screen. */
    private static String reopened(Game game) throws IOException {
        // The world closes and reopens during a restore. The screen reads none once it is back,
        // and the reopened backup screen reports the finished restore.
        game.until("show", "screen: none");
        game.run("key b");
        game.run("wait 1");
        return game.until("show", "读档完成");
    }

    @Test
    void restoreWithProtectionReopensTheWorldAsBackedUpAndLeavesNothingBehind() throws Exception {
        try (Game game = Game.start(dir, false)) {
            backupFirst(game, "增量备份");
            // Holding the restore lock stops the restore before its renames, so the busy progress screen stays.
            try (FileChannel lock = FileChannel.open(saves().resolve(".quick-backup-restore.lock"), CREATE, WRITE)) {
                // The test process holds this OS file lock until the try block ends.
                lock.lock();
                game.run("click 恢复");
                assertTrue(game.run("show").contains("创建读档前保护副本 [x]"));
                game.run("click 确认读档");
                // The progress screen has no world line because the world has closed, and its
                // return button stays inactive while the restore waits.
                String progress = game.until("show", "校验并恢复");
                assertTrue(progress.contains("screen: 正在安全读档") && progress.contains("返回主菜单 (inactive)")
                    && !progress.contains("world:"), progress);
            }
            // Leaving the try block released the lock, so the restore went on to reopen W.
            String shown = reopened(game);
            assertTrue(shown.contains("读档前自动保护") && shown.contains("2个备份"), shown);
            assertEquals("before", Files.readString(note()));
            // Leftovers may outlast the reopening, so this polls up to 100 times, 5 ticks apart,
            // before requiring none. The restore marker inside W must be gone too.
            for (int i = 0; i < 100 && !leftovers().isEmpty(); i++) game.run("wait 5");
            assertEquals(List.of(), leftovers());
            assertFalse(Files.exists(saves().resolve("W/.quick-backup-restore.json")));
        }
    }

    @Test
    void restoreWithoutProtectionMakesNoProtectionBackup() throws Exception {
        try (Game game = Game.start(dir, false)) {
            backupFirst(game, "增量备份");
            game.run("click 恢复");
            // This click unticks protection, so no second backup appears.
            game.run("click 创建读档前保护副本");
            game.run("click 确认读档");
            String shown = reopened(game);
            assertTrue(shown.contains("1个备份") && !shown.contains("读档前自动保护"), shown);
            assertEquals("before", Files.readString(note()));
        }
    }

    @Test
    void quickRestoreTakesTheNewestBackup() throws Exception {
        try (Game game = Game.start(dir, false)) {
            backupFirst(game, "增量备份");
            backup(game, "增量备份", "second");
            // Quick restore takes the newest backup, second, made while the note read after. The
            // later text is therefore replaced by after.
            Files.writeString(note(), "later");
            game.run("click 快速读档上一个备份");
            game.run("click 确认读档");
            reopened(game);
            assertEquals("after", Files.readString(note()));
        }
    }

    @Test
    void damagedBackupFailsAndLeavesTheWorldAsItWas() throws Exception {
        try (Game game = Game.start(dir, false)) {
            backupFirst(game, "全量备份");
            try (Stream<Path> files = Files.walk(dir.resolve("quick-backups/snapshots"))) {
                // BEFORE has the same length as before, so only a content check can catch the
                // change.
                for (Path copy : files.filter(path -> path.endsWith("full/note.txt")).toList())
                    Files.writeString(copy, "BEFORE");
            }
            game.run("click 恢复");
            game.run("click 确认读档");
            game.until("show", "失败：Backup damaged: note.txt");
            game.run("wait 1");
            String shown = game.run("show");
            assertTrue(shown.contains("返回主菜单") && !shown.contains("(inactive)"), shown);
            game.run("click 返回主菜单");
            assertTrue(game.run("show").contains("screen: Minecraft"));
            assertEquals("after", Files.readString(note()));
            assertEquals(List.of(), leftovers());
        }
    }

    @Test
    void startRevertsARestoreCutOffBetweenItsRenamesAndKeepsAJournalItCannotJudge() throws Exception {
        // Builds a restore cut off between its renames: W itself is gone, its old content sits in
        // the before folder, an empty stage is left, and a journal names all three.
        String id = UUID.randomUUID().toString();
        Path before = saves().resolve(".quick-backup-before-" + id);
        Files.createDirectories(saves().resolve(".quick-backup-stage-" + id));
        Files.createDirectories(before);
        NbtIo.writeCompressed(new CompoundTag(), before.resolve("level.dat"));
        Files.writeString(before.resolve("note.txt"), "original");
        Files.writeString(saves().resolve(".quick-backup-transaction-" + id + ".json"),
            "{\"schema\":1,\"world\":\"W\",\"stage\":\".quick-backup-stage-%s\",\"rollback\":\".quick-backup-before-%s\"}"
                .formatted(id, id));
        String shown = statusAfterStart();
        // Starting the game reverts it, putting W back with the before folder's note and clearing
        // the stage, the before folder and the journal.
        assertTrue(shown.contains("已找回 1 个被中断还原的原存档"), shown);
        assertEquals("original", Files.readString(note()));
        assertEquals(List.of(), leftovers());
        Path damaged = saves().resolve(".quick-backup-transaction-" + UUID.randomUUID() + ".json");
        // The next start cannot judge a journal that is not valid JSON; it keeps the file and
        // names it on the backup screen.
        Files.writeString(damaged, "{");
        shown = statusAfterStart();
        assertTrue(shown.contains("还原事务未自动处理，副本已保留：" + damaged.getFileName()), shown);
        assertTrue(Files.exists(damaged));
    }

    private String statusAfterStart() throws Exception {
        // Each call starts a fresh game, so recovery at start-up runs again. It then opens W's
        // backup screen and returns what it shows.
        try (Game game = Game.start(dir, false)) {
            game.run("world W");
            game.run("key b");
            game.run("wait 1");
            return game.run("show");
        }
    }
}
