/*
 * Runs SnapshotStore against a small world on disk: before each test, createWorld writes
 * level.dat, a region file and data/a.dat under saves/W and opens a store in a sibling folder. The
 * tests back the world up incrementally or in full, then list, rename, delete, replace or restore
 * snapshots. They check the objects, manifests and full copies left under the store's root. The
 * object and manifest helpers rebuild that layout by hand, so a change to the layout breaks them.
 */
package lemon.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import lemon.backup.SnapshotStore.DeleteResult;
import lemon.backup.SnapshotStore.ReplaceResult;
import lemon.backup.SnapshotStore.Snapshot;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotStoreTest {
    @TempDir Path dir;
    Path world;
    SnapshotStore store;
    final JsonArray players = new JsonArray();

    @BeforeEach
    void createWorld() throws IOException {
        // Tests may point world at saves/V to back up a second world into the same store.
        world = dir.resolve("saves/W");
        write("level.dat", "level");
        write("region/r.0.0.mca", "region data");
        write("data/a.dat", "aa");
        store = new SnapshotStore(dir.resolve("store"));
    }

    private void write(String relative, String text) throws IOException {
        Path file = world.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private Snapshot backup(boolean full) throws IOException {
        return store.backup(world, full, "label", players, progress -> {});
    }

    private Path object(Snapshot snapshot, String relative) {
        String hash = snapshot.files().get(relative).hash();
        // Objects are grouped into folders named by the first two hex characters of their hash.
        return store.root().resolve("objects/" + hash.substring(0, 2) + "/" + hash);
    }

    private Path manifest(Snapshot snapshot) {
        return store.root().resolve("snapshots/" + snapshot.id() + "/manifest.json");
    }

    private List<String> ids() throws IOException {
        return store.list("W").stream().map(Snapshot::id).toList();
    }

    @Test
    void incrementalBackupWritesOnlyChangedFilesAndFullBackupCopiesEveryFile() throws IOException {
        // session.lock is written only to show, in the next assertion, that backups leave it out.
        write("session.lock", "lock");
        Snapshot first = backup(false);
        assertEquals(List.of("data/a.dat", "level.dat", "region/r.0.0.mca"), List.copyOf(first.files().keySet()));
        // Logical size is level 5 + region data 11 + aa 2 = 18 bytes, and all 18 are new, so all
        // are written.
        assertEquals(List.of(18L, 18L), List.of(first.logicalBytes(), first.writtenBytes()));
        for (String relative : first.files().keySet()) {
            assertEquals("object:" + first.files().get(relative).hash(), first.files().get(relative).source());
            assertEquals(Files.readString(world.resolve(relative)), Files.readString(object(first, relative)));
        }
        write("region/r.0.0.mca", "region data 2");
        Snapshot second = backup(false);
        // The region file is now 13 bytes: 5 + 13 + 2 = 20 logical, but only the new 13-byte
        // region object is written.
        assertEquals(List.of(20L, 13L), List.of(second.logicalBytes(), second.writtenBytes()));
        Snapshot full = backup(true);
        // A full backup writes all 20 bytes again, although every object already exists.
        assertEquals(20, full.writtenBytes());
        for (String relative : full.files().keySet()) {
            // Full copies lie in a full folder beside the manifest, under the same relative paths.
            assertEquals("full:" + relative, full.files().get(relative).source());
            assertEquals(Files.readString(world.resolve(relative)),
                    Files.readString(manifest(full).resolveSibling("full/" + relative)));
        }
    }

    @Test
    void listShowsOnlyThisWorldNewestFirstAndWarnsOfADamagedManifest() throws Exception {
        Snapshot older = backup(false);
        // The ids below are expected newest first, so the two backups need different creation
        // times.
        Thread.sleep(5); // distinct creation times
        Snapshot newer = backup(false);
        world = dir.resolve("saves/V");
        write("level.dat", "other world");
        backup(false);
        Path snapshots = store.root().resolve("snapshots");
        // A folder without manifest.json is skipped without a warning, while a folder whose
        // manifest does not parse gives a warning and no snapshot.
        Files.createDirectories(snapshots.resolve("unpublished"));
        Files.createDirectories(snapshots.resolve("broken"));
        Files.writeString(snapshots.resolve("broken/manifest.json"), "{");
        assertEquals(List.of(newer.id(), older.id()), ids());
        assertEquals(List.of("损坏的备份记录：broken"), store.catalogWarnings);
    }

    @Test
    void backupRefusesNestedDirectoriesAndAWorldWithoutLevelDat() throws IOException {
        // A store inside the world it backs up is refused, and so is a world inside the store's
        // root.
        assertThrows(IOException.class,
                () -> new SnapshotStore(world.resolve("backups")).backup(world, false, "x", players, p -> {}));
        world = store.root().resolve("W");
        write("level.dat", "level");
        assertThrows(IOException.class, () -> backup(false));
        world = dir.resolve("saves/W");
        Files.delete(world.resolve("level.dat"));
        assertThrows(IOException.class, () -> backup(false));
        assertThrows(IOException.class, () -> backup(true));
        assertEquals(List.of(), ids());
        // The refused backups leave none of their copies behind.
        try (Stream<Path> left = Files.list(store.root().resolve("snapshots"))) {
            assertEquals(List.of(), left.toList());
        }
    }

    @Test
    void renameAcceptsOneTo64CharactersWithoutControlCharacters() throws IOException {
        Snapshot snapshot = backup(false);
        // Blank once trimmed, one character over the limit, and a control character.
        for (String name : List.of(" ", "x".repeat(65), "a\tb"))
            assertThrows(IOException.class, () -> store.rename("W", snapshot.id(), name), name);
        String longest = "名".repeat(64);
        // The surrounding spaces are trimmed before the length check, and the limit counts
        // characters, not UTF-8 bytes, of which each 名 takes three.
        assertEquals(longest, store.rename("W", snapshot.id(), " " + longest + " ").label());
        assertEquals(longest, store.list("W").get(0).label());
    }

    @Test
    void deleteRemovesSnapshotsAndCollectsOnlyUnusedObjects() throws IOException {
        Snapshot first = backup(false);
        write("region/r.0.0.mca", "region data 2");
        Snapshot second = backup(false);
        Snapshot third = backup(false);
        world = dir.resolve("saves/V");
        write("level.dat", "other world");
        Snapshot otherWorld = backup(false);
        // A delete that names a snapshot of another world fails as a whole: nothing is removed
        // from either world.
        assertThrows(IOException.class, () -> store.delete("W", List.of(first.id(), otherWorld.id()), p -> {}));
        assertEquals(3, ids().size());
        assertEquals(1, store.list("V").size());
        long firstManifest = Files.size(manifest(first));
        // The old region object was used by the first snapshot only; the others are shared.
        assertEquals(new DeleteResult(1, firstManifest + 11, false), store.delete("W", List.of(first.id()), p -> {}));
        assertFalse(Files.exists(object(first, "region/r.0.0.mca")));
        assertTrue(Files.exists(object(first, "level.dat")));
        // A damaged manifest has unknown references, so no object may be collected.
        Files.createDirectories(store.root().resolve("snapshots/broken"));
        Files.writeString(store.root().resolve("snapshots/broken/manifest.json"), "{");
        long manifests = Files.size(manifest(second)) + Files.size(manifest(third));
        // Only the two manifests' bytes are reclaimed, which matches the region object that is
        // still present below.
        assertEquals(new DeleteResult(2, manifests, true),
                store.delete("W", List.of(second.id(), third.id()), p -> {}));
        assertEquals(List.of(), ids());
        assertTrue(Files.exists(object(second, "region/r.0.0.mca")));
    }

    @Test
    void replaceKeepsTheIdAndRefusesARecordChangedSinceItWasChosen() throws IOException {
        Snapshot chosen = backup(false);
        write("region/r.0.0.mca", "region data 2");
        ReplaceResult incremental = store.replace(world, chosen, false, "new", players, p -> {});
        assertEquals(chosen.id(), incremental.snapshot().id());
        // 11 bytes: the old region object, used only by the replaced record, is collected.
        assertEquals(11, incremental.reclaimedBytes());
        assertFalse(Files.exists(object(chosen, "region/r.0.0.mca")));
        // chosen still holds the record as it was before this replace, so reusing it is refused as
        // stale.
        assertThrows(IOException.class, () -> store.replace(world, chosen, true, "stale", players, p -> {}));
        Snapshot current = store.list("W").get(0);
        assertEquals("new", current.label());
        ReplaceResult full = store.replace(world, current, true, "full", players, p -> {});
        assertEquals(List.of(chosen.id()), ids());
        // Full copies replace every object, so level 5 + region 13 + aa 2 = 20 object bytes are
        // freed.
        assertEquals(20, full.reclaimedBytes()); // no object is used any more
        String source = full.snapshot().files().get("level.dat").source();
        // The copy folder is full- plus hex digits and hyphens rather than plain full, and the
        // source names it after @.
        assertTrue(source.matches("full@full-[0-9a-f-]+:level\\.dat"), source);
        assertEquals("level", Files.readString(
                manifest(chosen).resolveSibling(source.substring(5, source.indexOf(':')) + "/level.dat")));
    }

    @Test
    void restoreCopiesBackTheExactFilesAndReturnsTheRollbackCopy() throws IOException {
        FileTime modified = FileTime.fromMillis(1_000_000_000_000L);
        // A fixed old time shows that restore brings back the recorded modification time instead
        // of the time of writing.
        Files.setLastModifiedTime(world.resolve("level.dat"), modified);
        Snapshot snapshot = backup(false);
        write("level.dat", "changed");
        write("extra.dat", "extra");
        Files.delete(world.resolve("data/a.dat"));
        // The rollback copy holds the world as it was just before restoring, with the changed
        // level.dat.
        Path rollback = store.restore(snapshot, world, p -> {});
        assertTrue(rollback.getFileName().toString().startsWith(".quick-backup-before-"), rollback.toString());
        assertEquals("changed", Files.readString(rollback.resolve("level.dat")));
        assertEquals(modified, Files.getLastModifiedTime(world.resolve("level.dat")));
        for (String relative : snapshot.files().keySet()) {
            Path file = world.resolve(relative);
            assertEquals(snapshot.files().get(relative).hash(), SnapshotStore.hash(file));
            assertEquals(snapshot.files().get(relative).modified(), Files.getLastModifiedTime(file).to(TimeUnit.NANOSECONDS));
        }
        // Files the snapshot lacks are removed, and the loop above shows that the deleted
        // data/a.dat is back.
        assertFalse(Files.exists(world.resolve("extra.dat")));
        assertEquals("[]", Files.readString(world.resolve(".quick-backup-restore.json")));
    }

    @Test
    void restoreRefusesADamagedObjectOrFullCopyAndLeavesTheWorldAsItWas() throws IOException {
        Snapshot incremental = backup(false);
        Snapshot full = backup(true);
        // aa becomes ab: the size stays the same but the content differs, so only a content check
        // catches it.
        Files.writeString(object(incremental, "data/a.dat"), "ab");
        Files.writeString(manifest(full).resolveSibling("full/region/r.0.0.mca"), "damaged");
        write("level.dat", "current");
        for (Snapshot snapshot : List.of(incremental, full)) {
            assertThrows(IOException.class, () -> store.restore(snapshot, world, p -> {}));
            assertEquals("current", Files.readString(world.resolve("level.dat")));
            try (Stream<Path> saves = Files.list(world.getParent())) {
                // Afterwards the world's parent holds only the world, so no rollback or temporary
                // folder is left behind.
                assertEquals(List.of(world), saves.toList());
            }
        }
    }
}
