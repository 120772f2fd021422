// Stand-in for Carpet's start: it adds the /player command, which spawns fake players and sets their actions.
package carpet;

import carpet.helpers.EntityPlayerActionPack;
import carpet.helpers.EntityPlayerActionPack.Action;
import carpet.patches.EntityPlayerMPFake;

import java.util.Locale;

import net.fabricmc.api.ModInitializer;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public final class CarpetServer implements ModInitializer {
    @Override
    public void onInitialize() {
        // /player NAME spawn | use|attack|jump once|continuous|interval N | sneak | sprint | stop
        Commands.register("player", (source, args) -> {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(args[0]);
            if (args[1].equals("spawn")) {
                if (player != null) return "Player " + args[0] + " is already logged on";
                EntityPlayerMPFake.createFake(args[0], source);
                return "Spawned " + args[0];
            }
            if (!(player instanceof EntityPlayerMPFake fake)) return "Only fake players can be controlled";
            EntityPlayerActionPack pack = fake.getActionPack();
            switch (args[1]) {
                case "sneak" -> pack.setSneaking(true);
                case "sprint" -> pack.setSprinting(true);
                case "stop" -> pack.stopAll();
                // Carpet parses /player with Brigadier, which rejects an unknown action word; here
                // valueOf throws IllegalArgumentException, and interval with no number overruns
                // args.
                default -> pack.start(EntityPlayerActionPack.ActionType.valueOf(args[1].toUpperCase(Locale.ROOT)),
                    args.length < 3 || args[2].equals("once") ? Action.once()
                        : args[2].equals("continuous") ? Action.continuous() : Action.interval(Integer.parseInt(args[3])));
            }
            return "Set " + args[0] + " " + args[1];
        });
    }
}
