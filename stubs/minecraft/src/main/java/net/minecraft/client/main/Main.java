// Stand-in for the game's start: it loads the mods, ticks 20 times a second on its own thread, and takes
// the player's input as one command a line on standard input, run on the game's thread between ticks.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public final class Main {
    private final Minecraft minecraft;
    private final Queue<String> input = new ConcurrentLinkedQueue<>();
    private int waitTicks;

    private Main(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static void main(String[] args) throws IOException {
        List<String> arguments = List.of(args);
        int at = arguments.indexOf("--gameDir");
        // Only --gameDir is read here, defaulting to the working directory, while the game parses
        // many more options.
        File gameDirectory = new File(at >= 0 ? args[at + 1] : ".");
        Files.createDirectories(gameDirectory.toPath().resolve("saves"));
        Main game = new Main(new Minecraft(gameDirectory));
        // The main thread stays on standard input here, while the game instead renames its own
        // main thread to this name.
        Thread thread = new Thread(game::run, "Render thread");
        thread.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) game.input.add(line);
    }

    private void run() {
        try {
            for (ModInitializer mod : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) mod.onInitialize();
            for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class))
                mod.onInitializeClient();
            minecraft.gui.setScreen(new TitleScreen());
            prompt();
            while (minecraft.isRunning()) {
                // One tick runs per 50 ms pass, 20 a second, and no frames are drawn between
                // ticks, unlike the game.
                long next = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(50);
                minecraft.tick();
                readInput();
                LockSupport.parkNanos(next - System.nanoTime());
            }
            IntegratedServer server = minecraft.getSingleplayerServer();
            if (server != null) server.stopServer();
        } catch (Throwable crash) {
            // A crash ends the game, as in the real one.
            crash.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void prompt() {
        System.out.print("> ");
        System.out.flush();
    }

    private void readInput() {
        if (waitTicks > 0) {
            // After "wait 3", three further ticks pass without reading input, and the prompt
            // returns on the third.
            if (--waitTicks == 0) prompt();
            return;
        }
        // Queued lines all run in the same tick until one sets a wait or stops the game; a prompt
        // follows each line unless it waits.
        for (String line; waitTicks == 0 && minecraft.isRunning() && (line = input.poll()) != null; ) {
            if (!line.isBlank()) command(line.trim());
            if (waitTicks == 0) prompt();
        }
    }

    private void command(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        Screen screen = minecraft.gui.screen();
        IntegratedServer server = minecraft.getSingleplayerServer();
        switch (words[0]) {
            case "world" -> {
                if (server != null) System.out.println("A world is open already");
                else if (!Files.exists(minecraft.gameDirectory.toPath().resolve("saves").resolve(rest)))
                    minecraft.createWorldOpenFlows().createFreshLevel(rest, null, null, null, screen);
                else minecraft.createWorldOpenFlows().openWorld(rest, () -> System.out.println("Cannot open world " + rest));
            }
            case "leave" -> minecraft.disconnect(new TitleScreen(), false);
            case "lan" -> {
                if (server == null) System.out.println("No world is open");
                else server.publishServer();
            }
            case "key" -> {
                if (screen == null) KeyMapping.click(Character.toUpperCase(rest.charAt(0)));
            }
            case "esc" -> {
                if (screen != null && screen.shouldCloseOnEsc()) screen.onClose();
            }
            case "click" -> click(screen, rest);
            case "type" -> {
                if (screen != null && screen.getFocused() instanceof EditBox box) box.setValue(rest);
                else System.out.println("No text box has the focus");
            }
            case "show" -> show(screen, server);
            case "wait" -> waitTicks = Integer.parseInt(rest);
            case "players" -> {
                if (server != null) for (ServerPlayer player : server.getPlayerList().getPlayers()) System.out.println(player.describe());
            }
            case "quit" -> minecraft.stop();
            default -> {
                if (line.startsWith("/") && minecraft.player != null) System.out.println(Commands.perform(minecraft.player, line.substring(1)));
                else System.out.println("Unknown input: " + line);
            }
        }
    }

    private static void click(Screen screen, String target) {
        if (screen == null) {
            System.out.println("No screen is open");
            return;
        }
        List<AbstractWidget> widgets = screen.children();
        // A number picks the widget at that 1-based place in show's list; other text picks the
        // first visible widget whose label starts with it.
        AbstractWidget widget = target.matches("\\d+") ? widgets.get(Integer.parseInt(target) - 1)
            : widgets.stream().filter(w -> w.visible && w.getMessage().getString().startsWith(target)).findFirst().orElse(null);
        if (widget == null) {
            System.out.println("No widget " + target);
            return;
        }
        MouseButtonEvent event = new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0,
            new MouseButtonInfo(0, 0));
        if (!screen.mouseClicked(event, false)) System.out.println("Click not handled: " + widget.getMessage().getString());
        screen.mouseReleased(event);
    }

    /** The renderer is not rebuilt: the screen is printed as text. */
    private static void show(Screen screen, IntegratedServer server) {
        if (screen == null) System.out.println("screen: none");
        else {
            System.out.println("screen: " + screen.getTitle().getString());
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            screen.extractRenderState(graphics, 0, 0, 0);
            for (String text : graphics.texts) System.out.println("  text: " + text);
            List<AbstractWidget> widgets = screen.children();
            for (int i = 0; i < widgets.size(); i++) {
                AbstractWidget widget = widgets.get(i);
                System.out.println("  " + (i + 1) + ". " + widget.getMessage().getString() + (widget.active ? "" : " (inactive)")
                    + (widget.visible ? "" : " (hidden)") + widget.state()
                    + (widget.getTooltip() == null ? "" : " tooltip=" + widget.getTooltip().message().getString()));
            }
        }
        if (server != null) System.out.println("world: " + server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
            .toAbsolutePath().normalize().getFileName());
    }
}
