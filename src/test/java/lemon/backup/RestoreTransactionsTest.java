/*
 * Exercises RestoreTransactions directly on a temporary saves folder, without the game. install
 * swaps a staged world in for W and keeps the old world as a rollback folder beside a journal.
 * complete drops both once the restore marker has left the world. recoverAll reads each journal
 * and reverts, cleans, waits or warns, depending on which of the world, stage and rollback folders
 * exist. A boundary callback lets tests fail or stop install right after its first move.
 */
package lemon.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestoreTransactionsTest {
    @TempDir Path saves;

    private Path stage(String id) { return saves.resolve(".quick-backup-stage-" + id); }
    private Path rollback(String id) { return saves.resolve(".quick-backup-before-" + id); }
    private Path journal(String id) { return saves.resolve(".quick-backup-transaction-" + id + ".json"); }

    private static Path file(Path path, String text) throws IOException {
        Files.createDirectories(path.getParent());
        return Files.writeString(path, text);
    }

    /** World W holds "old"; the returned id names a stage holding "new" and the restore marker. */
    private String prepare() throws IOException {
        String id = UUID.randomUUID().toString();
        file(saves.resolve("W/level.dat"), "old");
        file(stage(id).resolve("level.dat"), "new");
        file(stage(id).resolve(".quick-backup-restore.json"), "[]");
        return id;
    }

    private String journalFor(String world) throws IOException {
        String id = UUID.randomUUID().toString();
        // The journal names its stage and rollback folders by file name only, relative to the
        // saves folder.
        file(journal(id), "{\"schema\":1,\"world\":\"" + world + "\",\"stage\":\"" + stage(id).getFileName()
                + "\",\"rollback\":\"" + rollback(id).getFileName() + "\"}");
        return id;
    }

    /**
     * Throws any Throwable without declaring it. The cast to E is unchecked, so calling it with E
     * as RuntimeException throws a checked IOException from code that declares no checked
     * exception.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneakyThrow(Throwable failure) throws E {
        throw (E) failure;
    }

    @Test
    void installSwapsTheStageInAndCompleteDropsTheRollbackOnceTheMarkerIsGone() throws IOException {
        String id = prepare();
        Path world = saves.resolve("W");
        assertEquals(rollback(id), RestoreTransactions.install(world, stage(id)));
        assertEquals("new", Files.readString(world.resolve("level.dat")));
        assertEquals("old", Files.readString(rollback(id).resolve("level.dat")));
        assertFalse(Files.exists(stage(id)));
        // The marker copied in from the stage still sits in W, so complete refuses and keeps the
        // journal and the rollback.
        assertFalse(RestoreTransactions.complete(world));
        assertTrue(Files.exists(journal(id)) && Files.exists(rollback(id)));
        Files.delete(world.resolve(".quick-backup-restore.json"));
        // With the marker gone, complete returns true and removes both.
        assertTrue(RestoreTransactions.complete(world));
        assertFalse(Files.exists(journal(id)) || Files.exists(rollback(id)));
    }

    @Test
    void installPutsTheOldWorldBackWhenTheSecondMoveFails() throws IOException {
        String id = prepare();
        // Throwing right after the first move stands for a failing second move.
        assertThrows(IOException.class, () -> RestoreTransactions.install(saves.resolve("W"), stage(id), boundary -> {
            if (boundary == RestoreTransactions.Boundary.OLD_MOVED)
                RestoreTransactionsTest.<RuntimeException>sneakyThrow(new IOException("second move failed"));
        }));
        // The old world is back and nothing of the attempt remains: stage, rollback and journal
        // are all removed.
        assertEquals("old", Files.readString(saves.resolve("W/level.dat")));
        for (Path gone : List.of(stage(id), rollback(id), journal(id)))
            assertFalse(Files.exists(gone), gone.toString());
    }

    @Test
    void recoverAllPutsBackAWorldWhoseStageWasNamedByItsBareId() throws IOException {
        String id = prepare();
        // Renaming the stage to the bare id checks that recovery still finds it.
        Path bare = Files.move(stage(id), saves.resolve(id));
        // Stopping right after the first move stands for a crash between the renames.
        assertThrows(IllegalStateException.class, () -> RestoreTransactions.install(saves.resolve("W"), bare, boundary -> {
            if (boundary == RestoreTransactions.Boundary.OLD_MOVED) throw new IllegalStateException("crash");
        }));
        // recoverAll counts one revert: W comes back from the rollback, and the bare-named stage
        // is removed.
        assertEquals(1, RestoreTransactions.recoverAll(saves).reverted());
        assertEquals("old", Files.readString(saves.resolve("W/level.dat")));
        for (Path gone : List.of(bare, rollback(id), journal(id)))
            assertFalse(Files.exists(gone), gone.toString());
    }

    @Test
    void recoverAllRevertsCleansOrKeepsEachTransactionByItsState() throws IOException {
        // Five journals cover five states. A lost its world but has a rollback and a stage: cut
        // between the moves. B has its world and a stage only: before any move. C holds the marker
        // and a rollback: awaiting confirmation. D has its world and a rollback without a marker:
        // confirmed. E has all three, which recovery cannot judge.
        String betweenMoves = journalFor("A");
        file(rollback(betweenMoves).resolve("level.dat"), "old");
        Files.createDirectories(stage(betweenMoves));
        String beforeMoves = journalFor("B");
        Files.createDirectories(saves.resolve("B"));
        Files.createDirectories(stage(beforeMoves));
        String awaiting = journalFor("C");
        file(saves.resolve("C/.quick-backup-restore.json"), "[]");
        Files.createDirectories(rollback(awaiting));
        String confirmed = journalFor("D");
        Files.createDirectories(saves.resolve("D"));
        Files.createDirectories(rollback(confirmed));
        String ambiguous = journalFor("E");
        for (Path path : List.of(saves.resolve("E"), stage(ambiguous), rollback(ambiguous)))
            Files.createDirectories(path);
        // A journal that is not JSON adds the second warning.
        Path damaged = file(journal(UUID.randomUUID().toString()), "{");

        RestoreTransactions.Recovery recovery = RestoreTransactions.recoverAll(saves);

        // A is reverted, C is awaiting, B and D are cleaned, and E and the damaged journal make
        // the two warnings.
        assertEquals(List.of(1, 1, 2, 2), List.of(recovery.reverted(), recovery.awaiting(), recovery.cleaned(),
                recovery.warnings().size()), recovery.toString());
        assertEquals("old", Files.readString(saves.resolve("A/level.dat")));
        for (Path gone : List.of(rollback(betweenMoves), stage(betweenMoves), journal(betweenMoves),
                stage(beforeMoves), journal(beforeMoves), rollback(confirmed), journal(confirmed)))
            assertFalse(Files.exists(gone), gone.toString());
        // Every world stays, and nothing of C, E or the damaged journal is touched.
        for (Path kept : List.of(saves.resolve("B"), saves.resolve("C"), rollback(awaiting), journal(awaiting),
                saves.resolve("D"), saves.resolve("E"), stage(ambiguous), rollback(ambiguous), journal(ambiguous), damaged))
            assertTrue(Files.exists(kept), kept.toString());
    }
}
