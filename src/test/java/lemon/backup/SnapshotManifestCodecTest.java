/*
 * Exercises the codec's static guards one by one, with a JUnit temporary directory as the root:
 * relativePath keeps a manifest path inside that root, validSource accepts only a source that
 * names the entry's own hash or path, validate demands level.dat and well-formed entries, and
 * readManifest refuses an oversized file.
 */
package lemon.backup;

import static lemon.backup.SnapshotManifestCodec.validSource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import lemon.backup.SnapshotStore.Entry;
import lemon.backup.SnapshotStore.Snapshot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotManifestCodecTest {
    /**
     * Sixty-four lower-case hex digits; validate refuses the same digits in upper case below.
     */
    static final String HASH = "0a".repeat(32);
    static final Entry OBJECT = new Entry(HASH, 1, 0, "object:" + HASH);

    @TempDir Path dir;

    @Test
    void relativePathRefusesBlankAbsoluteEscapingAndRootPaths() throws IOException {
        for (String bad : List.of(" ", "/etc/passwd", "../x", "a/../../x", "."))
            assertThrows(IOException.class, () -> SnapshotManifestCodec.relativePath(dir, bad), bad);
        // A "." segment is normalised away rather than refused.
        assertEquals(dir.resolve("a/b"), SnapshotManifestCodec.relativePath(dir, "a/./b"));
    }

    @Test
    void validSourceNamesOnlyTheEntrysOwnHashOrPath() {
        // A named full copy needs the full- prefix and a plain name; the bad list shows that an
        // empty name, another prefix and a path segment are all refused.
        for (String good : List.of("object:" + HASH, "full:r/x", "full@full-1a-B:r/x"))
            assertTrue(validSource(HASH, "r/x", good), good);
        for (String bad : List.of("object:" + "0b".repeat(32), "full:r/y", "full@full-1:r/y", "full@:r/x",
                "full@other:r/x", "full@full-1/..:r/x", "copy:r/x"))
            assertFalse(validSource(HASH, "r/x", bad), bad);
    }

    @Test
    void validateRefusesMissingLevelDatBadHashOrInvalidSource() throws IOException {
        SnapshotManifestCodec.validate(dir, snapshot(Map.of("level.dat", OBJECT)));
        String upper = HASH.toUpperCase();
        // No level.dat, an upper-case hash, and a full: source that names a path other than the
        // entry's own.
        for (Map<String, Entry> files : List.of(Map.of("region/x", OBJECT),
                Map.of("level.dat", new Entry(upper, 1, 0, "object:" + upper)),
                Map.of("level.dat", OBJECT, "x", new Entry(HASH, 1, 0, "full:y"))))
            assertThrows(IOException.class, () -> SnapshotManifestCodec.validate(dir, snapshot(files)));
    }

    private static Snapshot snapshot(Map<String, Entry> files) {
        // These fixed fields pass validate, so each refusal comes from the files map alone.
        return new Snapshot("1-a", "W", "label", "增量", 0, 1, 1, files, new JsonArray());
    }

    @Test
    void readManifestRefusesAFileOver64MiB() throws IOException {
        Path file = dir.resolve("manifest.json");
        try (RandomAccessFile sparse = new RandomAccessFile(file.toFile(), "rw")) {
            // One byte over 64 MiB, made by extending the file rather than by writing its
            // contents.
            sparse.setLength(64L * 1024 * 1024 + 1);
        }
        IOException refused = assertThrows(IOException.class, () -> SnapshotManifestCodec.readManifest(file));
        assertTrue(refused.getMessage().contains("64MiB"), refused.getMessage());
    }
}
