package lemon.backup;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the game stand-in with the mod as the README's start does (the game, Gson and Guava from
 * target/lib, Carpet from target/carpet when asked) and types the player's input into it.
 */
final class Game implements AutoCloseable {
    final Path dir;
    private final Process process;
    private final BufferedWriter input;
    private final Reader output;

    private Game(Path dir, Process process) {
        this.dir = dir;
        this.process = process;
        this.input = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
        this.output = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
    }

    static Game start(Path dir, boolean carpet, String... jvmOptions) throws IOException {
        String classpath = "target/classes" + File.pathSeparator + "target/lib/*" + (carpet ? File.pathSeparator + "target/carpet/*" : "");
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(jvmOptions));
        command.addAll(List.of("-cp", classpath, "net.minecraft.client.main.Main", "--gameDir", dir.toString()));
        Files.createDirectories(dir);
        Game game = new Game(dir, new ProcessBuilder(command).redirectError(dir.resolve("stderr.log").toFile()).start());
        game.read();
        return game;
    }

    /** Types one line and gives what the game printed for it. */
    String run(String line) throws IOException {
        input.write(line + "\n");
        input.flush();
        return read();
    }

    /** Repeats the line every 5 ticks until its output holds the text; 30 seconds at the most. */
    String until(String line, String expected) throws IOException {
        for (int i = 0; i < 120; i++) {
            String shown = run(line);
            if (shown.contains(expected)) return shown;
            run("wait 5");
        }
        throw new AssertionError("never shown: " + expected);
    }

    /** Reads up to the prompt that follows each line of input. */
    private String read() throws IOException {
        StringBuilder text = new StringBuilder();
        while (!(text.length() >= 2 && text.substring(text.length() - 2).equals("> ")
                && (text.length() == 2 || text.charAt(text.length() - 3) == '\n'))) {
            int c = output.read();
            if (c < 0) throw new IOException("game ended: " + text + Files.readString(dir.resolve("stderr.log")));
            text.append((char) c);
        }
        return text.substring(0, text.length() - 2);
    }

    /** Waits for the game to end by itself, as the acceptance check ends it. */
    int waitFor(long seconds) throws InterruptedException {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) process.destroyForcibly();
        return process.exitValue();
    }

    @Override
    public void close() throws Exception {
        if (process.isAlive()) {
            input.write("quit\n");
            input.flush();
            waitFor(30);
        }
    }
}
