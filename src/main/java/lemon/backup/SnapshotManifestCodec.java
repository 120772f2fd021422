/*
 * Reads and checks backup manifests. Bytes are loaded from a regular, size-bounded file and parsed
 * with the shared JSON mapper. validate then confirms the required fields, that every path stays
 * under the backup root, and that each entry's hash and source string agree with its path.
 */
package lemon.backup;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.regex.Pattern;

final class SnapshotManifestCodec {
    private SnapshotManifestCodec() {
    }

    static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");
    static final Pattern FULL_GENERATION = Pattern.compile("full-[a-zA-Z0-9-]+");

    /**
     * Rejects blank, absolute, escaping or root-equal values; for example "a/../.." normalizes
     * above root and "a/.." normalizes to root itself, so both throw. root is not normalized here,
     * so startsWith compares against it as given.
     */
    static Path relativePath(Path root, String value) throws IOException {
        Path absolute = root.resolve(value).normalize();
        if (value.isBlank() || Path.of(value).isAbsolute() || !absolute.startsWith(root) || absolute.equals(root)) {
            throw new IOException("Invalid relative path: " + value);
        }
        return absolute;
    }

    private static byte[] readManifestBytes(Path file) throws IOException {
        // Attributes are read without following links, so a symlinked manifest is rejected rather
        // than read through.
        BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!attributes.isRegularFile() || attributes.isSymbolicLink() || attributes.isOther()) {
            throw new IOException("Invalid backup manifest file");
        }
        if (attributes.size() > SnapshotStore.MAX_MANIFEST_BYTES) {
            throw new IOException("Backup manifest exceeds64MiB");
        }
        try (InputStream input = Files.newInputStream(file)) {
            // Reading one byte past the limit catches a file that grew after the size check.
            byte[] data = input.readNBytes(SnapshotStore.MAX_MANIFEST_BYTES + 1);
            if (data.length > SnapshotStore.MAX_MANIFEST_BYTES) {
                throw new IOException("Backup manifest exceeds64MiB");
            }
            return data;
        }
    }

    /**
     * Parses without checking any fields; validate holds those checks.
     */
    static SnapshotStore.Snapshot readManifest(Path file) throws IOException {
        return SnapshotStore.JSON.fromJson(
                new String(readManifestBytes(file), StandardCharsets.UTF_8),
                SnapshotStore.Snapshot.class
        );
    }

    /**
     * The id must resolve below backups/snapshots, every file key must resolve below backups, and
     * level.dat must be among the keys.
     */
    static void validate(Path backups, SnapshotStore.Snapshot snapshot) throws IOException {
        if (snapshot == null || snapshot.id() == null || snapshot.world() == null
                || snapshot.files() == null || snapshot.players() == null || !snapshot.files().containsKey("level.dat")) {
            throw new IOException("Incomplete backup manifest");
        }
        relativePath(backups.resolve("snapshots"), snapshot.id());
        for (Map.Entry<String, SnapshotStore.Entry> item : snapshot.files().entrySet()) {
            relativePath(backups, item.getKey());
            SnapshotStore.Entry entry = item.getValue();
            if (entry == null || entry.size() < 0L || entry.hash() == null
                    || !HASH.matcher(entry.hash()).matches() || entry.source() == null
                    || !validSource(entry.hash(), item.getKey(), entry.source())) {
                throw new IOException("Invalid backup entry");
            }
        }
    }

    /**
     * Accepts "object:<hash>", "full:<path>" and "full@<generation>:<path>". For example,
     * "full@full-2a:world/level.dat" with path "world/level.dat" has its first colon at 12, its
     * generation "full-2a" matches, and the rest equals the path. Splitting at the first colon
     * lets a path contain colons.
     */
    static boolean validSource(String hash, String relativePath, String source) {
        if (source.equals("object:" + hash) || source.equals("full:" + relativePath)) {
            return true;
        }
        int separator = source.indexOf(':');
        return source.startsWith("full@") && separator > "full@".length()
                && FULL_GENERATION.matcher(source.substring("full@".length(), separator)).matches()
                && source.substring(separator + 1).equals(relativePath);
    }
}
