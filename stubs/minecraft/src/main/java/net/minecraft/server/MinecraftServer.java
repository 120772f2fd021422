// Stand-in for the game's server: an overworld, saved to level.dat, with the local player's state, and an empty nether.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public class MinecraftServer implements Executor {
    /** The profile of the player who plays the singleplayer world. */
    private static final GameProfile HOST = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()), "Player");
    private final Path worldDirectory;
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld;
    private final ServerLevel nether = new ServerLevel(this, Level.NETHER);
    private final CompoundTag hostData;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private long gameTime;
    private volatile boolean stopped;

    protected MinecraftServer(Path worldDirectory) throws IOException {
        this.worldDirectory = worldDirectory;
        CompoundTag data = NbtIo.readCompressed(worldDirectory.resolve("level.dat"), NbtAccounter.unlimitedHeap());
        gameTime = data.getLongOr("Time", 0);
        hostData = data.getCompoundOrEmpty("Player");
        overworld = new ServerLevel(this, Level.OVERWORLD);
        overworld.load(data.getCompoundOrEmpty("Blocks"));
    }

    /** The local player joins with the state saved in level.dat. */
    public ServerPlayer joinHost() {
        ClientInformation information = ClientInformation.createDefault();
        ServerPlayer host = new ServerPlayer(this, overworld, HOST, information);
        host.load(TagValueInput.create(ProblemReporter.DISCARDING, host.registryAccess(), hostData));
        playerList.placeNewPlayer(new Connection(PacketFlow.CLIENTBOUND), host, new CommonListenerCookie(HOST, 0, information, false));
        return host;
    }

    public Path getWorldPath(LevelResource resource) { return worldDirectory.resolve(resource.id()); }

    public PlayerList getPlayerList() { return playerList; }

    public ServerLevel overworld() { return overworld; }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return key.equals(overworld.dimension()) ? overworld : key.equals(nether.dimension()) ? nether : null;
    }

    /**
     * Only the overworld and the nether exist here; the game's default world also has the end.
     */
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld, nether); }

    /**
     * Every task is queued for the next tick here, whereas the game runs a task at once when it is
     * called on the server thread.
     */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    public boolean isStopped() { return stopped; }

    public void tickServer() {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        gameTime++;
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) player.tick();
    }

    /** Writes level.dat; says whether the world saved. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        CompoundTag data = new CompoundTag();
        data.putLong("Time", gameTime);
        ServerPlayer host = playerList.getPlayer(HOST.id());
        if (host != null) {
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, host.registryAccess());
            host.saveWithoutId(output);
            data.put("Player", output.buildResult());
        } else data.put("Player", hostData);
        data.put("Blocks", overworld.save());
        try {
            Path temp = worldDirectory.resolve("level.dat_new");
            NbtIo.writeCompressed(data, temp);
            // The old file is overwritten with no backup kept, unlike the game, which keeps the
            // previous level.dat as level.dat_old.
            Files.move(temp, worldDirectory.resolve("level.dat"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Saves the world and stops; the players leave, so fake players are dropped. */
    public void stopServer() {
        saveEverything(true, true, true);
        // Only empties the list here; the game saves each player and removes it through its player
        // list.
        playerList.getPlayers().clear();
        stopped = true;
    }
}
