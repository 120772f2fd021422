/*
 * Swaps a prepared stage directory into a world directory through two atomic renames, writing a
 * journal first so an interrupted swap can be finished or undone later. install performs the swap
 * under a lock held both in-process and on disk. recoverAll replays every journal in a saves
 * directory, reverting half-done swaps and deleting leftovers. complete discards the kept copy of
 * the old world once the installed world no longer carries its restore marker. All three share the
 * journal naming scheme, the same lock, and read's validation of journal contents.
 */
package lemon.backup;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Stream;

public final class RestoreTransactions {
    private static final String PREFIX = ".quick-backup-transaction-";
    /**
     * One in-process lock per normalized parent directory; entries are never removed, so every
     * thread working on the same saves directory gets the same instance.
     */
    private static final ConcurrentMap<Path, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    /**
     * Written before the swap; world, stage and rollback are bare names resolved against the
     * journal's own directory, and read accepts only schema 1.
     */
    record Journal(int schema, String world, String stage, String rollback) {
    }

    /**
     * Counts from one recoverAll run: journals undone, swaps still waiting for confirmation, and
     * journals finished and removed, plus one message for each journal left untouched.
     */
    public record Recovery(int reverted, int awaiting, int cleaned, List<String> warnings) {
    }

    /**
     * Points in install after which the hook is called, listed in the order they occur.
     */
    enum Boundary {
        JOURNAL_READY,
        OLD_MOVED,
        NEW_INSTALLED
    }

    @FunctionalInterface
    private interface Action<T> {
        T run() throws IOException;
    }

    /**
     * Takes the in-process lock for parent first, then an exclusive file lock on a lock file
     * inside it. The in-process lock must come first because a JVM cannot hold two overlapping
     * file locks on one file at once, while the file lock keeps other processes out.
     */
    private static <T> T locked(Path parent, Action<T> action) throws IOException {
        Path root = parent.toAbsolutePath().normalize();
        ReentrantLock mutex = LOCKS.computeIfAbsent(root, ignored -> new ReentrantLock());
        mutex.lock();
        try {
            SnapshotStore.checkLinks(root);
            Path lockPath = root.resolve(".quick-backup-restore.lock");
            if (SnapshotStore.linked(lockPath)) {
                throw new IOException("Invalid restore lock");
            }
            // The lock file is created if missing and left in place afterwards; closing the
            // channel at the end of the block also releases the file lock.
            try (FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = channel.lock()) {
                return action.run();
            }
        } finally {
            mutex.unlock();
        }
    }

    static Path install(Path target, Path prepared) throws IOException {
        return install(target, prepared, ignored -> {
        });
    }

    /**
     * Requires the staged directory to sit beside the target and be named with a UUID. On success
     * the target holds the staged contents, and the old world stays at the returned rollback path
     * until recovery or complete removes it.
     */
    static Path install(Path target, Path prepared, Consumer<Boundary> hook) throws IOException {
        Path destination = target.toAbsolutePath().normalize();
        Path staged = prepared.toAbsolutePath().normalize();
        return locked(destination.getParent(), () -> {
            Path parent = destination.getParent();
            // A stage named ".quick-backup-stage-<id>" yields suffix <id>, and a bare <id> passes
            // through unchanged; any other name makes UUID.fromString throw
            // IllegalArgumentException rather than IOException.
            String suffix = staged.getFileName().toString()
                    .replaceFirst("^\\.quick-backup-stage-", "");
            UUID.fromString(suffix);
            if (!parent.equals(staged.getParent())
                    || !Files.isDirectory(destination, LinkOption.NOFOLLOW_LINKS)
                    || SnapshotStore.linked(destination)
                    || SnapshotStore.linked(staged)) {
                throw new IOException("Invalid restore directories");
            }
            // level.dat and the restore marker must both be present; the marker is what later
            // tells recovery that the new world is not yet confirmed.
            if (!Files.isRegularFile(staged.resolve("level.dat"))
                    || !Files.isRegularFile(staged.resolve(".quick-backup-restore.json"))) {
                throw new IOException("Incomplete prepared world");
            }
            Path rollback = parent.resolve(".quick-backup-before-" + suffix);
            Path journal = parent.resolve(PREFIX + suffix + ".json");
            // Reusing an id would collide with an earlier transaction's rollback copy or journal,
            // so the install is refused.
            if (Files.exists(rollback) || Files.exists(journal)) {
                throw new IOException("Restore transaction already exists");
            }
            // The journal is written before either rename, so a crash at any later point leaves
            // enough on disk for recoverAll to decide which way to go.
            SnapshotStore.atomicJson(journal, new Journal(
                    1,
                    destination.getFileName().toString(),
                    staged.getFileName().toString(),
                    rollback.getFileName().toString()
            ));
            hook.accept(Boundary.JOURNAL_READY);
            // Old world to rollback, then stage to target; between the two renames the target path
            // does not exist.
            try {
                Files.move(destination, rollback, StandardCopyOption.ATOMIC_MOVE);
                hook.accept(Boundary.OLD_MOVED);
                Files.move(staged, destination, StandardCopyOption.ATOMIC_MOVE);
                hook.accept(Boundary.NEW_INSTALLED);
                return rollback;
            } catch (IOException failure) {
                // Only IOException is handled here, so a runtime exception from the hook skips
                // this block and leaves the journal for recoverAll. If the first rename succeeded
                // but the second failed, the old world is moved back into place.
                if (!Files.exists(destination) && Files.exists(rollback)) {
                    try {
                        Files.move(rollback, destination, StandardCopyOption.ATOMIC_MOVE);
                    } catch (IOException restoreFailure) {
                        failure.addSuppressed(restoreFailure);
                    }
                }
                // Old world in place with no rollback copy means nothing stayed swapped, so the
                // staged copy and journal are discarded; if moving back failed, both are kept for
                // recovery and the original failure still propagates.
                if (Files.exists(destination) && !Files.exists(rollback)) {
                    try {
                        SnapshotStore.deleteTree(staged);
                        Files.deleteIfExists(journal);
                    } catch (IOException cleanupFailure) {
                        failure.addSuppressed(cleanupFailure);
                    }
                }
                throw failure;
            }
        });
    }

    /**
     * Lists journal files in parent, newest modification time first; a missing directory yields an
     * empty list, and a file whose time cannot be read sorts as 0, so it comes last.
     */
    private static List<Path> journals(Path parent) throws IOException {
        if (!Files.isDirectory(parent)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(parent)) {
            return stream
                    .filter(path -> path.getFileName().toString()
                            .matches("\\.quick-backup-transaction-[0-9a-f-]{36}\\.json"))
                    .sorted(Comparator.comparingLong((Path path) -> {
                        try {
                            return Files.getLastModifiedTime(path).toMillis();
                        } catch (IOException ignored) {
                            return 0L;
                        }
                    }).reversed())
                    .toList();
        }
    }

    /**
     * Throws IOException for a link, a non-regular file, malformed JSON, a bad id in the file
     * name, or names that do not match that id.
     */
    private static Journal read(Path file) throws IOException {
        if (SnapshotStore.linked(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Invalid restore journal");
        }
        Journal row;
        try {
            row = SnapshotStore.JSON.fromJson(Files.readString(file), Journal.class);
        } catch (RuntimeException error) {
            throw new IOException("Damaged restore journal", error);
        }
        // Strips the prefix and the five characters of ".json", leaving the id, which is then
        // checked as a UUID.
        String suffix = file.getFileName().toString()
                .substring(PREFIX.length(), file.getFileName().toString().length() - 5);
        try {
            UUID.fromString(suffix);
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid restore id", error);
        }
        // Stage and rollback names must carry the journal's own id (the stage may be the bare id, as
        // install accepts), and the world must be one path segment. This keeps a journal from naming
        // other directories.
        if (row == null
                || row.schema() != 1
                || row.world() == null
                || row.world().isBlank()
                || row.world().contains("/")
                || row.world().contains("\\")
                || !Objects.equals(row.stage(), ".quick-backup-stage-" + suffix)
                        && !Objects.equals(row.stage(), suffix)
                || !Objects.equals(row.rollback(), ".quick-backup-before-" + suffix)) {
            throw new IOException("Invalid restore journal fields");
        }
        Path parent = file.getParent();
        SnapshotStore.safe(parent, row.world());
        // Each of the three names must pass SnapshotStore.safe against the journal's directory and
        // must not be a link before anything is moved or deleted.
        for (String name : List.of(row.world(), row.stage(), row.rollback())) {
            Path candidate = SnapshotStore.safe(parent, name);
            if (SnapshotStore.linked(candidate)) {
                throw new IOException("Linked restore directory");
            }
        }
        return row;
    }

    /**
     * Under the lock, checks which of target, stage and rollback exist for each journal and takes
     * the one action that state allows; an error on one journal becomes a warning and does not
     * stop the others.
     */
    public static Recovery recoverAll(Path saves) throws IOException {
        Path parent = saves.toAbsolutePath().normalize();
        // Returns without taking the lock, so a directory with no journals never gets a lock file;
        // the list is read again under the lock because it may have changed meanwhile.
        if (journals(parent).isEmpty()) {
            return new Recovery(0, 0, 0, List.of());
        }
        return locked(parent, () -> {
            int reverted = 0;
            int awaiting = 0;
            int cleaned = 0;
            ArrayList<String> warnings = new ArrayList<>();
            for (Path file : journals(parent)) {
                try {
                    Journal row = read(file);
                    Path target = parent.resolve(row.world());
                    Path stage = parent.resolve(row.stage());
                    Path rollback = parent.resolve(row.rollback());
                    boolean targetExists = Files.exists(target);
                    boolean stageExists = Files.exists(stage);
                    boolean rollbackExists = Files.exists(rollback);
                    // Target gone but rollback present: the crash came between the two renames, so
                    // the old world is put back and the stage and journal are removed.
                    if (!targetExists && rollbackExists) {
                        Files.move(rollback, target, StandardCopyOption.ATOMIC_MOVE);
                        SnapshotStore.deleteTree(stage);
                        Files.delete(file);
                        reverted++;
                    } else if (targetExists && !rollbackExists) {
                        // Target present and rollback missing: the old world never left, so only
                        // the stage and journal are leftovers.
                        SnapshotStore.deleteTree(stage);
                        Files.delete(file);
                        cleaned++;
                    } else if (targetExists && rollbackExists && !stageExists) {
                        // Swap finished; if the installed world still has its restore marker it is
                        // awaiting confirmation and everything is kept, otherwise it counts as
                        // confirmed and the rollback copy is dropped.
                        if (Files.exists(target.resolve(".quick-backup-restore.json"))) {
                            awaiting++;
                        } else {
                            SnapshotStore.deleteTree(rollback);
                            Files.delete(file);
                            cleaned++;
                        }
                    } else {
                        // Any other combination, such as all three present or both target and
                        // rollback missing, is left as found with a warning naming the world.
                        warnings.add("还原事务状态不明确，副本已保留：" + row.world());
                    }
                } catch (Exception error) {
                    // Catches Exception, not just IOException, so a malformed journal or a failing
                    // move only adds a warning with the file name and message.
                    warnings.add("还原事务未自动处理，副本已保留：" + file.getFileName()
                            + "（" + error.getMessage() + "）");
                }
            }
            return new Recovery(reverted, awaiting, cleaned, List.copyOf(warnings));
        });
    }

    /**
     * Returns true once no journal for this world remains. The restore marker must be deleted from
     * the installed world first, since only a world whose marker and stage are both gone is
     * finalized.
     */
    public static boolean complete(Path target) throws IOException {
        Path destination = target.toAbsolutePath().normalize();
        Path parent = destination.getParent();
        if (journals(parent).isEmpty()) {
            return true;
        }
        return locked(parent, () -> {
            boolean resolved = true;
            for (Path file : journals(parent)) {
                try {
                    Journal row = read(file);
                    // read runs before this name check, so an unreadable journal for any world
                    // also makes the result false.
                    if (!row.world().equals(destination.getFileName().toString())) {
                        continue;
                    }
                    // Confirmed means the target is a directory, its marker is gone and the stage
                    // no longer exists; then the old world copy and the journal are deleted.
                    if (Files.isDirectory(destination)
                            && !Files.exists(destination.resolve(".quick-backup-restore.json"))
                            && !Files.exists(parent.resolve(row.stage()))) {
                        SnapshotStore.deleteTree(parent.resolve(row.rollback()));
                        Files.delete(file);
                        continue;
                    }
                    // Thrown only to reach the catch and mark the world unresolved, leaving its
                    // journal and rollback in place.
                    throw new IOException("Restored world not confirmed");
                } catch (IOException error) {
                    resolved = false;
                }
            }
            return resolved;
        });
    }
}
