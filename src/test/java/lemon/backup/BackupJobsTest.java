/*
 * Drives the backup screen through the game's console and checks both what the screen shows and
 * what lands in the quick-backups store on disk. The helpers open the screen and make named
 * backups, then wait for the listed count to grow. list() and stored() read the store directly, so
 * each test can compare the screen with the manifests and the hash-named object files. Each test
 * starts its own game process in a fresh temporary directory.
 */
package lemon.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupJobsTest {
    @TempDir Path dir;

    private static void openScreen(Game game, String world) throws IOException {
        game.run("world " + world);
        pressB(game);
    }

    /**
     * Waits one tick after the key so the screen has opened before the next command looks at it.
     */
    private static void pressB(Game game) throws IOException {
        game.run("key b");
        game.run("wait 1");
    }

    /** Makes a backup through the name screen and waits until the list holds count backups. */
    private static void backup(Game game, String kind, String name, int count) throws IOException {
        game.run("click " + kind);
        game.run("type " + name);
        game.run("click 开始新建备份");
        // Waits on the total shown rather than on the name, so the call returns only once the
        // screen lists count backups. until polls every 5 ticks for at most 120 tries.
        game.until("show", count + "个备份");
    }

    /**
     * Reads world W's snapshots straight from the store, bypassing the screen. The tests treat
     * index 0 as the newest backup.
     */
    private List<SnapshotStore.Snapshot> list() throws IOException {
        return new SnapshotStore(dir.resolve("quick-backups")).list("W");
    }

    /**
     * Random bytes give the file a new hash on each call, so an incremental backup must store it
     * again.
     */
    private Path writeRandom(String file, int size) throws IOException {
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        return Files.write(dir.resolve("saves/W").resolve(file), bytes);
    }

    /**
     * Objects sit under objects/ in a folder named by the first two characters of their hash, so
     * the file's presence shows the content is still stored.
     */
    private boolean stored(SnapshotStore.Snapshot snapshot, String file) {
        String hash = snapshot.files().get(file).hash();
        return Files.exists(dir.resolve("quick-backups/objects/" + hash.substring(0, 2) + "/" + hash));
    }

    /**
     * Keeps only incremental rows, then strips the leading " N. " numbering and everything from
     * the first " · ". A row like "  3. b6 · 增量 · ..." yields "b6".
     */
    private static List<String> labels(String shown) {
        return shown.lines().filter(line -> line.contains(" · 增量")).map(line -> line.replaceAll("^ +\\d+\\. | · .*", "")).toList();
    }

    @Test
    void listsOnlyThisWorldsBackupsNewestFirstInPages() throws Exception {
        try (Game game = Game.start(dir, false)) {
            // A backup of another world, X, is made first, so the count of 8 and the labels below
            // show that W's list leaves it out.
            openScreen(game, "X");
            backup(game, "增量备份", "other", 1);
            game.run("esc");
            game.run("leave");
            openScreen(game, "W");
            for (int i = 1; i <= 8; i++) backup(game, "增量备份", "b" + i, i);
            String shown = game.run("show");
            // Seven rows fit on a page: the newest seven, b8 down to b2, fill page one, and b1
            // alone is on page two.
            assertEquals(List.of("b8", "b7", "b6", "b5", "b4", "b3", "b2"), labels(shown), shown);
            assertTrue(shown.contains("1 / 2 页 · 8个备份"), shown);
            game.run("click 下一页");
            shown = game.run("show");
            assertEquals(List.of("b1"), labels(shown), shown);
            assertTrue(shown.contains("2 / 2 页 · 8个备份"), shown);
        }
    }

    @Test
    void incrementalWritesOnlyChangedFilesAndFullCopiesEveryFile() throws Exception {
        try (Game game = Game.start(dir, true)) {
            openScreen(game, "W");
            // same.bin is 1 MiB and never changes; data.bin is rewritten below with 200,000 new
            // bytes. Bot is a fake player, which needs Carpet.
            writeRandom("same.bin", 1 << 20);
            writeRandom("data.bin", 1000);
            game.run("/player Bot spawn");
            backup(game, "增量备份", "inc1", 1);
            writeRandom("data.bin", 200_000);
            backup(game, "增量备份", "inc2", 2);
            SnapshotStore.Snapshot second = list().get(0), first = list().get(1);
            // The first backup finds nothing stored yet, so every byte it covers is written.
            assertEquals(first.logicalBytes(), first.writtenBytes());
            SnapshotStore.Entry level = second.files().get("level.dat");
            // The game may rewrite level.dat between the backups. Its size counts toward the
            // written bytes only when its hash changed, so the expected total is 200,000, or
            // 200,000 plus that size.
            long changedLevel = level.hash().equals(first.files().get("level.dat").hash()) ? 0 : level.size();
            assertEquals(200_000 + changedLevel, second.writtenBytes());
            // same.bin was not written again, yet it is still stored, since both snapshots share
            // its object.
            assertTrue(stored(first, "data.bin") && stored(second, "data.bin") && stored(second, "same.bin"));

            backup(game, "全量备份", "whole", 3);
            SnapshotStore.Snapshot full = list().get(0);
            assertEquals("全量", full.mode());
            // A full backup writes every byte again and keeps a plain copy of each file under
            // snapshots/<id>/full/. Each entry's source names that copy as full:<path>.
            assertEquals(full.logicalBytes(), full.writtenBytes());
            for (Map.Entry<String, SnapshotStore.Entry> file : full.files().entrySet()) {
                assertEquals("full:" + file.getKey(), file.getValue().source());
                Path copy = dir.resolve("quick-backups/snapshots/" + full.id() + "/full/" + file.getKey());
                assertEquals(file.getValue().size(), Files.size(copy));
            }
            // Clicking an entry reports its world size and players, the fake one included.
            game.run("click whole ·");
            String shown = game.run("show");
            // 1 MiB plus 200,000 bytes is 1,248,576 bytes, about 1.19 MiB, which shows as 1.2 MiB.
            // The two players include Bot.
            assertTrue(shown.contains("备份 whole；世界大小 1.2 MiB；2名玩家（含假人）"), shown);
        }
    }

    @Test
    void replacesAChosenBackupInPlaceAndRenamesOne() throws Exception {
        try (Game game = Game.start(dir, false)) {
            openScreen(game, "W");
            backup(game, "增量备份", "a", 1);
            backup(game, "增量备份", "b", 2);
            String idOfA = list().get(1).id(), idOfB = list().get(0).id();
            game.run("click 增量备份");
            game.run("type c");
            assertTrue(game.run("show").contains("保存方式：新建备份（默认）"));
            // The name screen starts in create-new mode. Clicking the mode switches to replacing,
            // which first targets the newest backup, b; the arrow then moves the target to a.
            game.run("click 保存方式");
            String shown = game.run("show");
            assertTrue(shown.contains("保存方式：替换已有备份") && shown.contains("替换目标：b"), shown);
            game.run("click →");
            assertTrue(game.run("show").contains("替换目标：a"));
            game.run("click 替换备份");
            assertTrue(game.run("show").contains("确认替换备份"));
            game.run("click 确认替换");
            game.until("show", "已替换：c");
            // The replaced backup keeps a's id but takes the new label, and it now lists ahead of
            // b.
            assertEquals(List.of(idOfA + " c", idOfB + " b"), list().stream().map(s -> s.id() + " " + s.label()).toList());

            game.run("click 命名");
            game.run("type renamed");
            game.run("click 保存名称");
            game.until("show", "已命名：renamed");
            assertEquals(List.of(idOfA + " renamed", idOfB + " b"), list().stream().map(s -> s.id() + " " + s.label()).toList());
        }
    }

    @Test
    void deletesOneOrASelectionAndCleansUnusedObjects() throws Exception {
        try (Game game = Game.start(dir, false)) {
            openScreen(game, "W");
            for (int i = 1; i <= 4; i++) {
                // Each backup gets a fresh 1 MiB data.bin, so each snapshot alone holds one 1 MiB
                // object.
                writeRandom("data.bin", 1 << 20);
                backup(game, "增量备份", "d" + i, i);
            }
            List<SnapshotStore.Snapshot> before = list();
            // The first 删除 button belongs to the newest backup, d4. Deleting it frees exactly its
            // unshared 1 MiB object.
            game.run("click 删除");
            game.run("click 确认删除");
            game.until("show", "已删除 1 个备份，释放 1.0 MiB");
            assertFalse(stored(before.get(0), "data.bin"));

            // Selecting a row marks it and counts it on the batch button. Select-all then takes
            // the three rows left, and clearing makes the batch button inactive.
            game.run("click 选");
            String shown = game.run("show");
            assertTrue(shown.contains("✓") && shown.contains("批量删除（1）"), shown);
            game.run("click 全选");
            assertTrue(game.run("show").contains("批量删除（3）"));
            game.run("click 清空选择");
            assertTrue(game.run("show").contains("批量删除（0） (inactive)"));
            // Two clicks pick the two newest remaining rows, d3 and d2, as the result below shows.
            // d1 and its object survive.
            game.run("click 选");
            game.run("click 选");
            game.run("click 批量删除");
            game.run("click 确认删除");
            game.until("show", "已删除 2 个备份，释放 2.0 MiB");
            assertEquals(List.of(before.get(3).id()), list().stream().map(SnapshotStore.Snapshot::id).toList());
            assertFalse(stored(before.get(1), "data.bin") || stored(before.get(2), "data.bin"));
            assertTrue(stored(before.get(3), "data.bin"));
        }
    }

    @Test
    void refusesBlankNamesDamagedRecordsAndWorldsOpenToLan() throws Exception {
        try (Game game = Game.start(dir, false)) {
            openScreen(game, "W");
            backup(game, "增量备份", "ok", 1);
            // An ideographic space survives the console's trim but is still blank.
            game.run("click 增量备份");
            game.run("type \u3000\u3000");
            game.run("wait 1");
            assertTrue(game.run("show").contains("开始新建备份 (inactive)"));
            game.run("esc");

            // Overwriting the only manifest with garbage makes the record unreadable. The reopened
            // screen then names its id as damaged and counts 0 backups.
            String id = list().get(0).id();
            Files.writeString(dir.resolve("quick-backups/snapshots/" + id + "/manifest.json"), "garbage");
            game.run("esc");
            pressB(game);
            String shown = game.run("show");
            assertTrue(shown.contains("损坏的备份记录：" + id) && shown.contains("0个备份"), shown);

            game.run("esc");
            // Once the world is open to LAN, the screen refuses and every numbered action row, 1
            // to 6, is inactive.
            game.run("lan");
            pressB(game);
            shown = game.run("show");
            assertTrue(shown.contains("仅支持本地单人世界；联机服务器需在服务端备份"), shown);
            assertTrue(shown.lines().filter(line -> line.matches(" +[1-6]\\. .*")).allMatch(line -> line.endsWith("(inactive)")), shown);
        }
    }
}
