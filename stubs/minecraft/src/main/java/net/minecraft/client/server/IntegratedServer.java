// Stand-in for the singleplayer world's server.
package net.minecraft.client.server;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private volatile boolean published;

    public IntegratedServer(Path worldDirectory) throws IOException {
        super(worldDirectory);
    }

    /** Opens the world to LAN. */
    public void publishServer() { published = true; }

    public boolean isPublished() { return published; }
}
