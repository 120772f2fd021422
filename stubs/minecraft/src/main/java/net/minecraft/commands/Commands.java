// Stand-in for the game's commands: each runs on the server as the player who typed it; mods may add more.
package net.minecraft.commands;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Commands {
    private static final Map<String, Command> COMMANDS = new ConcurrentHashMap<>();

    static {
        register("setblock", (source, args) -> {
            Block block = Blocks.byId(args[3]);
            if (block == null) return "Unknown block " + args[3];
            source.getServer().overworld().setBlock(new BlockPos(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Integer.parseInt(args[2])), block.defaultBlockState(), 3);
            return "Changed the block";
        });
        register("tp", (source, args) -> {
            ServerPlayer target = args.length == 4 ? source.getServer().getPlayerList().getPlayerByName(args[0]) : source;
            if (target == null) return "No player was found";
            // Four arguments mean a player name and then x y z; three mean x y z for the sender.
            int at = args.length - 3;
            target.setPos(Double.parseDouble(args[at]), Double.parseDouble(args[at + 1]), Double.parseDouble(args[at + 2]));
            return "Teleported " + target.getGameProfile().name();
        });
    }

    private Commands() {
    }

    public static void register(String name, Command command) { COMMANDS.put(name, command); }

    /** Runs a line such as "tp 1 64 1" and gives the command's answer. */
    public static String perform(ServerPlayer source, String line) {
        // Words split on whitespace and numbers parse plainly, so "~" coordinates fail here,
        // though the game accepts them.
        String[] words = line.trim().split("\\s+");
        Command command = COMMANDS.get(words[0]);
        if (command == null) return "Unknown command " + words[0];
        try {
            return command.run(source, java.util.Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            return "Incorrect argument for command " + words[0] + ": " + e.getMessage();
        }
    }

    @FunctionalInterface
    public interface Command {
        String run(ServerPlayer source, String[] args);
    }
}
