/*
 * Decodes the Base64, gzip-compressed NBT of every fake row in a snapshot under one size budget
 * shared by all rows. Rows not marked fake are skipped, and runtime failures are rethrown as
 * IOException.
 */
package lemon.backup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

final class PlayerNbt {
    /**
     * 64 MiB (64 × 1024 × 1024 = 67108864), used both as the cap on total Base64 characters and as
     * the NbtAccounter quota.
     */
    static final long MAX_BYTES = 67108864L;

    private PlayerNbt() {
    }

    static Map<JsonObject, CompoundTag> readAll(JsonArray rows) throws IOException {
        // Identity keys keep two rows with identical content apart, since JsonObject equality
        // compares contents.
        IdentityHashMap<JsonObject, CompoundTag> result = new IdentityHashMap<>();
        // A single accounter serves all rows, so the combined size of the tags, not each tag on
        // its own, must fit the quota.
        NbtAccounter accounter = NbtAccounter.create(MAX_BYTES);
        long encoded = 0;
        try {
            for (JsonElement element : rows) {
                JsonObject row = element.getAsJsonObject();
                if (!row.get("fake").getAsBoolean()) {
                    continue;
                }
                String data = row.get("nbt").getAsString();
                // Counts Base64 characters before decoding; three rows of 30,000,000 characters
                // reach 90,000,000, which exceeds 67108864, so the third row throws before it is
                // decoded.
                encoded += data.length();
                if (encoded > MAX_BYTES) {
                    throw new IOException("假人NBT压缩记录超过64MiB，未开始还原");
                }
                byte[] bytes = Base64.getDecoder().decode(data);
                result.put(row, NbtIo.readCompressed(new ByteArrayInputStream(bytes), accounter));
            }
            return result;
        } catch (RuntimeException error) {
            throw new IOException("假人NBT损坏或超过64MiB读取预算，未开始还原", error);
        }
    }
}
