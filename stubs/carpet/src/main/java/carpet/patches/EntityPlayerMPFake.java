// Stand-in for Carpet's fake player: a server player with no client, driven by its action pack each tick.
package carpet.patches;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;

public class EntityPlayerMPFake extends ServerPlayer implements ServerPlayerInterface {
    public boolean isAShadow;
    private final EntityPlayerActionPack actionPack = new EntityPlayerActionPack(this);

    private EntityPlayerMPFake(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information, boolean shadow) {
        super(server, level, profile, information);
        isAShadow = shadow;
    }

    /** Spawns a fake player at the given player's place. */
    public static EntityPlayerMPFake createFake(String name, ServerPlayer at) {
        // Carpet first looks the name's profile up and falls back to an offline one; this stub
        // always builds the offline UUID from the name.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
        ClientInformation information = ClientInformation.createDefault();
        EntityPlayerMPFake player = new EntityPlayerMPFake(at.getServer(), at.getServer().overworld(), profile, information, false);
        player.setPos(at.getX(), at.getY(), at.getZ());
        at.getServer().getPlayerList().placeNewPlayer(new FakeClientConnection(PacketFlow.SERVERBOUND), player,
            new CommonListenerCookie(profile, 0, information, false));
        return player;
    }

    @Override
    public EntityPlayerActionPack getActionPack() { return actionPack; }

    @Override
    public void tick() {
        actionPack.onUpdate();
        super.tick();
    }

    @Override
    public String describe() { return super.describe() + " fake" + (isAShadow ? " shadow" : "") + " " + actionPack; }
}
