/*
 * Runs the game once without and once with Carpet on the classpath, with the restore-protection
 * acceptance check switched on by both a marker file in the game directory and a system property.
 * It expects the game to end by itself with status 0 and to leave a text log whose last line is
 * the all-checks line, plus a JSON report that passed.
 */
package lemon.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class AcceptanceCheckTest {
    @TempDir Path dir;

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void optInAcceptanceCheckPassesAndEndsTheGame(boolean carpet) throws Exception {
        Files.createFile(dir.resolve(".backup-restore-choice-acceptance"));
        try (Game game = Game.start(dir, carpet, "-Dbackup.restoreChoice.acceptance=true")) {
            assertEquals(0, game.waitFor(120));
        }
        List<String> lines = Files.readAllLines(dir.resolve("restore-protection-client-checks.txt"));
        assertTrue(lines.getLast().startsWith("ALL_RESTORE_PROTECTION_CLIENT_CHECKS"), lines.toString());
        String report = Files.readString(dir.resolve("restore-protection-client-checks.json"));
        assertTrue(report.contains("\"passed\": true"), report);
    }
}
