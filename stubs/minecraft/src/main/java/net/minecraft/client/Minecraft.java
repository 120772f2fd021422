// Stand-in for the game client. One thread runs the client's tick and then the integrated server's tick.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static volatile Minecraft instance;
    public final File gameDirectory;
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer();
    public volatile ServerPlayer player;
    public volatile ServerLevel level;
    private volatile IntegratedServer server;
    private volatile boolean running = true;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public IntegratedServer getSingleplayerServer() { return server; }

    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this); }

    public void execute(Runnable task) { tasks.add(task); }

    public boolean isRunning() { return running; }

    public void stop() { running = false; }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        IntegratedServer current = server;
        // The game runs its integrated server on a thread of its own; here the server ticks inside
        // the client's tick, after the queued tasks, the screen and the end-tick listeners.
        if (current != null) current.tickServer();
    }

    /** The server has loaded the world: it starts, and the local player joins it. */
    public void joinWorld(IntegratedServer started) {
        server = started;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(started);
        player = started.joinHost();
        level = started.overworld();
        gui.setScreen(null);
    }

    /** Saves and stops the world, then shows the screen. */
    public void disconnect(Screen screen, boolean unused) {
        IntegratedServer current = server;
        if (current != null) current.stopServer();
        server = null;
        player = null;
        level = null;
        gui.setScreen(screen);
    }
}
