/*
 * Checks how a restore treats Carpet fake players recorded in a backup. Their position, dimension,
 * actions and item state come back as they were, and a second row for the same fake reuses the one
 * already online. A fake row carrying the host's UUID is reported after reopening. Damaged or
 * oversized NBT, or a missing Carpet, fails the restore while the world stays open. The tests
 * build these cases by editing the manifest's players array between backup and restore.
 */
package lemon.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CarpetJobsTest {
    @TempDir Path dir;

    private static void run(Game game, String... lines) throws IOException {
        for (String line : lines) game.run(line);
    }

    private static void backup(Game game) throws IOException {
        // Makes one incremental backup named first and closes the screen once it reports
        // completion.
        run(game, "key b", "wait 1", "click 增量备份", "type first", "click 开始新建备份");
        game.until("show", "完成：");
        game.run("esc");
    }

    /** Restores the only backup without a protection backup and gives the screen 5 ticks later. */
    private static String restore(Game game) throws IOException {
        // Protection starts ticked, so this click turns it off.
        run(game, "key b", "wait 1", "click 恢复", "click 创建读档前保护副本", "click 确认读档", "wait 5");
        return game.run("show");
    }

    private static List<String> lines(String players, String name) {
        // The trailing space stops a name from matching longer names that start with it.
        return players.lines().filter(line -> line.startsWith(name + " ")).toList();
    }

    /** Edits the players array of the backup's manifest; rows are Player, A, B as they joined. */
    private void editRows(Consumer<JsonArray> edit) throws IOException {
        Path manifest;
        // Takes the first manifest found, which is the backup's own while only one backup exists.
        try (Stream<Path> files = Files.walk(dir.resolve("quick-backups/snapshots"))) {
            manifest = files.filter(file -> file.endsWith("manifest.json")).findFirst().orElseThrow();
        }
        JsonObject json = JsonParser.parseString(Files.readString(manifest)).getAsJsonObject();
        edit.accept(json.getAsJsonArray("players"));
        Files.writeString(manifest, json.toString());
    }

    @Test
    void restoreBringsFakePlayersBackAsTheyWereAtTheBackup() throws Exception {
        try (Game game = Game.start(dir, true)) {
            // A is moved, uses its item once and is left jumping and sneaking. B attacks every 3
            // ticks and sprints, and stays at its spawn point.
            run(game, "world W", "/player A spawn", "/player B spawn", "/tp A 5 64 5", "/player A use once",
                    "/player A jump continuous", "/player A sneak", "/player B attack interval 3", "/player B sprint");
            backup(game);
            run(game, "/tp A 9 70 9", "/player A attack continuous", "/player B stop");
            restore(game);
            // Waits until A is back at 5, 64, 5, the position it had at the backup.
            String players = game.until("players", "pos=5.0,64.0,5.0");
            String a = lines(players, "A").getFirst(), b = lines(players, "B").getFirst();
            assertTrue(a.contains(" using=MAIN_HAND:") && a.contains(" cooldowns={minecraft:ender_pearl=")
                    && a.endsWith(" fake actions={jump:continuous} sneaking"), players);
            // B never moved, so it returns at 0.5, 64, 0.5 with its interval attack and its
            // sprint.
            assertTrue(b.contains(" pos=0.5,64.0,0.5 ") && b.endsWith(" fake actions={attack:interval 3} sprinting"), players);
        }
    }

    @Test
    void fakeRowReusesAnOnlineFakeButNeverReplacesARealPlayer() throws Exception {
        try (Game game = Game.start(dir, true)) {
            run(game, "world W", "/player A spawn", "/player B spawn", "/tp B 7 64 7");
            backup(game);
            // A second row for A, with B's NBT, meets the A its first row brought back in the nether.
            editRows(rows -> {
                // Row 1 is A. The copy keeps A's identity but takes B's NBT, which places it at 7,
                // 64, 7, while A's first row moves to the nether.
                JsonObject again = rows.get(1).getAsJsonObject().deepCopy();
                again.add("nbt", rows.get(2).getAsJsonObject().get("nbt"));
                rows.add(again);
                rows.get(1).getAsJsonObject().addProperty("dimension", "minecraft:the_nether");
            });
            restore(game);
            List<String> a = lines(game.until("players", "pos=7.0"), "A");
            // Only one A comes back, in the overworld at 7, 64, 7. The second row reused the fake
            // the first row brought back and applied its own state rather than adding another.
            assertTrue(a.size() == 1 && a.getFirst().contains(" pos=7.0,64.0,7.0 dimension=minecraft:overworld "), a.toString());
            // The local player's UUID on a fake row: checked only on the reopened world's first tick.
            editRows(rows -> rows.get(1).getAsJsonObject().addProperty("uuid", "a01e3843-e521-3998-958a-f459800e4d11"));
            restore(game);
            // The check runs only after the world reopens, so the refusal shows later on the
            // backup screen, while the host stays a single real player.
            game.until("show", "screen: none");
            List<String> host = lines(game.run("players"), "Player");
            assertTrue(host.size() == 1 && !host.getFirst().contains(" fake"), host.toString());
            run(game, "key b", "wait 1");
            String shown = game.run("show");
            assertTrue(shown.contains("Player UUID collision"), shown);
        }
    }

    @Test
    void damagedFakeNbtRefusesTheRestoreBeforeTheWorldCloses() throws Exception {
        try (Game game = Game.start(dir, true)) {
            run(game, "world W", "/player A spawn");
            backup(game);
            // One value is not Base64, and the other decodes but is not gzip data. Both must fail
            // while the screen and world W are still open.
            for (String nbt : List.of("%%%", Base64.getEncoder().encodeToString("not gzip".getBytes()))) {
                editRows(rows -> rows.get(1).getAsJsonObject().addProperty("nbt", nbt));
                String shown = restore(game);
                assertTrue(shown.contains("screen: 世界备份与快速读档\n") && shown.contains("world: W")
                        && shown.contains("text: 失败："), nbt + "\n" + shown);
                game.run("esc");
            }
        }
    }

    @Test
    void fakeNbtPastTheSharedReadBudgetIsRefused() throws Exception {
        CompoundTag tag = new CompoundTag();
        // 600 strings of 64,000 characters come to about 38.4 MB once read, yet they compress to
        // little, since each string repeats one letter.
        for (int i = 0; i < 600; i++) tag.putString("s" + i, "x".repeat(64000));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, data);
        JsonObject row = new JsonObject();
        row.addProperty("fake", true);
        row.addProperty("nbt", Base64.getEncoder().encodeToString(data.toByteArray()));
        JsonArray rows = new JsonArray();
        rows.add(row);
        // About 38 MB read fits alone; two such rows pass 64 MiB together.
        assertEquals(1, PlayerNbt.readAll(rows).size());
        // A second copy brings the total to about 76.8 MB, past 64 MiB (67,108,864 bytes), so the
        // shared budget rejects the pair.
        rows.add(row.deepCopy());
        assertEquals("假人NBT损坏或超过64MiB读取预算，未开始还原",
                assertThrows(IOException.class, () -> PlayerNbt.readAll(rows)).getMessage());
    }

    @Test
    void withoutCarpetABackupWithFakePlayersIsRefusedAndTheWorldKeepsRunning() throws Exception {
        try (Game game = Game.start(dir, true)) {
            run(game, "world W", "/player A spawn");
            backup(game);
        }
        try (Game game = Game.start(dir, false)) {
            game.run("world W");
            String shown = restore(game);
            assertTrue(shown.contains("screen: 世界备份与快速读档\n") && shown.contains("world: W")
                    && shown.contains("text: 失败：此备份包含 Carpet 假人状态，请安装 Carpet 后再还原；当前存档未替换"), shown);
        }
    }
}
