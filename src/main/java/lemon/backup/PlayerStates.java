/*
 * Gates fake-player capture and restore on whether the Carpet mod is loaded. Without Carpet,
 * capture yields an empty array, and any snapshot holding a fake row is refused with an
 * IOException. With Carpet, calls go to FakePlayers through CarpetAccess. requireRestorable checks
 * a snapshot without changing the server.
 */
package lemon.backup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

final class PlayerStates {
    private PlayerStates() {
    }

    private static boolean carpetAvailable() {
        return FabricLoader.getInstance().isModLoaded("carpet");
    }

    static JsonArray capture(MinecraftServer server) throws Exception {
        return carpetAvailable() ? CarpetAccess.capture(server) : new JsonArray();
    }

    /**
     * With Carpet, the decoded tags are thrown away; only a thrown exception matters here.
     */
    static void requireRestorable(JsonArray array) throws IOException {
        if (!carpetAvailable()) {
            requireNoFakePlayers(array);
            return;
        }
        PlayerNbt.readAll(array);
    }

    /**
     * Throws on the first row marked fake and returns quietly for an empty array.
     */
    static void requireNoFakePlayers(JsonArray array) throws IOException {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get("fake").getAsBoolean()) {
                throw new IOException("此备份包含 Carpet 假人状态，请安装 Carpet 后再还原；当前存档未替换");
            }
        }
    }

    /**
     * Without Carpet, nothing is restored; a snapshot without fake rows passes silently.
     */
    static void restore(MinecraftServer server, JsonArray array) throws Exception {
        if (carpetAvailable()) {
            CarpetAccess.restore(server, array);
        } else {
            requireNoFakePlayers(array);
        }
    }

    /**
     * The only place that names FakePlayers, whose code uses Carpet types, so it is reached only
     * on branches taken when Carpet is loaded.
     */
    private static final class CarpetAccess {
        private static JsonArray capture(MinecraftServer server) throws Exception {
            return FakePlayers.capture(server);
        }

        private static void restore(MinecraftServer server, JsonArray array) throws Exception {
            FakePlayers.restore(server, array);
        }
    }
}
