// Stand-in for the game's world opening: a world is a folder under saves/ holding level.dat.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private Path saves() { return minecraft.gameDirectory.toPath().resolve("saves"); }

    /** Writes a new world's level.dat; only the name matters to the stand-in. */
    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options,
        Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
        try {
            Path world = saves().resolve(levelId);
            Files.createDirectories(world);
            // The level data written is an empty tag here, where the game writes the chosen
            // settings.
            NbtIo.writeCompressed(new CompoundTag(), world.resolve("level.dat"));
        } catch (IOException e) {
            e.printStackTrace();
            minecraft.gui.setScreen(parent);
            return;
        }
        openWorld(levelId, () -> minecraft.gui.setScreen(parent));
    }

    /** Runs onCancel when the world cannot be opened. */
    public void openWorld(String levelId, Runnable onCancel) {
        Path world = saves().resolve(levelId);
        // Any folder holding a level.dat file opens, without the backup or version prompts the
        // game can show.
        if (!Files.isRegularFile(world.resolve("level.dat"))) {
            onCancel.run();
            return;
        }
        try {
            minecraft.joinWorld(new IntegratedServer(world));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            onCancel.run();
        }
    }
}
