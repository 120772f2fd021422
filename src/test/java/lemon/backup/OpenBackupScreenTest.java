/*
 * Opens world W, presses the backup key and checks that W's backup screen shows, then that escape
 * leaves no screen open.
 */
package lemon.backup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenBackupScreenTest {
    @TempDir Path dir;

    @Test
    void keyOpensTheBackupScreenInAWorldAndEscapeGoesBack() throws Exception {
        try (Game game = Game.start(dir, false)) {
            game.run("world W");
            game.run("key b");
            // One tick lets the screen open before it is shown.
            game.run("wait 1");
            String shown = game.run("show");
            assertTrue(shown.contains("screen: 世界备份与快速读档") && shown.contains("world: W"), shown);
            game.run("esc");
            assertTrue(game.run("show").contains("screen: none"));
        }
    }
}
