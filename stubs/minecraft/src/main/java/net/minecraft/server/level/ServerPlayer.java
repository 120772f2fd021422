// Stand-in for a player on the server: position, game mode, cooldowns and item use.
package net.minecraft.server.level;

import java.util.Locale;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public class ServerPlayer extends LivingEntity {
    private final MinecraftServer server;
    private final GameProfile profile;
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile.id());
        this.server = server;
        this.profile = profile;
        setPos(0.5, 64, 0.5);
    }

    public MinecraftServer getServer() { return server; }

    public GameProfile getGameProfile() { return profile; }

    public ItemCooldowns getCooldowns() { return cooldowns; }

    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public boolean setGameMode(GameType gameMode) {
        boolean changed = this.gameMode != gameMode;
        this.gameMode = gameMode;
        return changed;
    }

    /**
     * Only X, Y, Z and GameMode are written here; the game saves the whole player, with keys such
     * as Pos.
     */
    public void saveWithoutId(TagValueOutput output) {
        CompoundTag tag = output.buildResult();
        tag.putDouble("X", getX());
        tag.putDouble("Y", getY());
        tag.putDouble("Z", getZ());
        tag.putString("GameMode", gameMode.name());
    }

    public void load(TagValueInput input) {
        CompoundTag tag = input.tag();
        setPos(tag.getDoubleOr("X", 0.5), tag.getDoubleOr("Y", 64), tag.getDoubleOr("Z", 0.5));
        // The mode is read back by name here, while the game stores it as a number under another
        // key.
        gameMode = GameType.valueOf(tag.getStringOr("GameMode", GameType.SURVIVAL.name()));
    }

    /** The stand-in has no ender pearls. */
    public void loadAndSpawnEnderPearls(TagValueInput input) {
    }

    /** The stand-in saves no vehicles with a player. */
    public void loadAndSpawnParentVehicle(TagValueInput input) {
    }

    @Override
    public void tick() {
        cooldowns.tick();
        super.tick();
    }

    /** The line the console's players command prints. */
    public String describe() {
        return String.format(Locale.ROOT, "%s %s pos=%.1f,%.1f,%.1f dimension=%s mode=%s using=%s cooldowns=%s",
            profile.name(), getUUID(), getX(), getY(), getZ(), level().dimension().identifier(), gameMode.name().toLowerCase(Locale.ROOT),
            isUsingItem() ? getUsedItemHand() + ":" + getUseItemRemainingTicks() : "no", cooldowns);
    }
}
