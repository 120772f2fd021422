/*
 * Snapshots every online player into a JSON array and later rebuilds the fake players from it.
 * capture records each player's profile, dimension, compressed NBT, item use, vehicle and item
 * cooldowns, and for fake players also the shadow flag and the action pack. restore reads back
 * only rows marked fake, spawning a new fake player or reusing the online one with the same UUID.
 * Private Minecraft and Carpet state is reached by reflection on field names, and action-pack
 * values pass through encodeState and decodeState. restore decodes every fake row's NBT through
 * PlayerNbt before it touches any player.
 */
package lemon.backup;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;
import carpet.patches.FakeClientConnection;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueOutput;

public final class FakePlayers {
    /**
     * Shared Gson that only converts primitive and string values to and from JSON elements.
     */
    private static final Gson GSON = new Gson();

    /**
     * Builds one JSON object per online player, real or fake; the keys written here are the ones
     * restore, restorePack and PlayerNbt later read back.
     */
    public static JsonArray capture(MinecraftServer server) throws Exception {
        JsonArray array = new JsonArray();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            JsonObject item = new JsonObject();
            boolean fake = p instanceof EntityPlayerMPFake;
            item.addProperty("fake", fake);
            item.addProperty("name", p.getGameProfile().name());
            item.addProperty("uuid", p.getUUID().toString());
            JsonArray properties = new JsonArray();
            // Each profile property keeps its multimap key apart from its own name, and a null
            // signature is stored as JSON null, which restore turns back into a null signature.
            for (var entry : p.getGameProfile().properties().entries()) {
                JsonObject property = new JsonObject();
                property.addProperty("key", entry.getKey());
                property.addProperty("name", entry.getValue().name());
                property.addProperty("value", entry.getValue().value());
                property.addProperty("signature", entry.getValue().signature());
                properties.add(property);
            }
            item.add("properties", properties);
            item.add("cooldowns", captureCooldowns(p));
            item.addProperty("dimension", p.level().dimension().identifier().toString());
            // saveWithoutId writes the entity state into a tag, which is gzip-compressed and
            // Base64-encoded so it fits in a JSON string; PlayerNbt.readAll reverses both steps.
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, p.registryAccess());
            p.saveWithoutId(output);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            NbtIo.writeCompressed(output.buildResult(), data);
            item.addProperty("nbt", Base64.getEncoder().encodeToString(data.toByteArray()));
            item.addProperty("using", p.isUsingItem());
            // useTicks is always written, but hand only while an item is in use, and restore reads
            // hand only when using is true.
            item.addProperty("useTicks", p.getUseItemRemainingTicks());
            if (p.isUsingItem()) {
                item.addProperty("hand", p.getUsedItemHand().name());
            }
            // Only the vehicle's UUID is kept; restore looks it up only if loading the NBT left
            // the player unmounted.
            Entity vehicle = p.getVehicle();
            if (vehicle != null) {
                item.addProperty("vehicle", vehicle.getUUID().toString());
            }
            // These keys exist only on fake rows, and those are the only rows restore reads them
            // from.
            if (fake) {
                item.addProperty("shadow", ((EntityPlayerMPFake) p).isAShadow);
                item.add("actionPack", capturePack(((ServerPlayerInterface) p).getActionPack()));
            }
            array.add(item);
        }
        return array;
    }

    /**
     * Reads ItemCooldowns' private tickCount and cooldowns map by field name. Each group is stored
     * as its identifier string mapped to startTime and endTime, which are read from the runtime
     * class of each map value, e.g. tickCount 100 with one group holding startTime 90 and endTime
     * 110.
     */
    public static JsonObject captureCooldowns(ServerPlayer player) throws Exception {
        var cooldowns = player.getCooldowns();
        var tickField = ItemCooldowns.class.getDeclaredField("tickCount");
        var mapField = ItemCooldowns.class.getDeclaredField("cooldowns");
        tickField.setAccessible(true);
        mapField.setAccessible(true);
        JsonObject root = new JsonObject();
        root.addProperty("tickCount", tickField.getInt(cooldowns));
        JsonObject groups = new JsonObject();
        Map<net.minecraft.resources.Identifier, ?> map = (Map<net.minecraft.resources.Identifier, ?>) mapField.get(cooldowns);
        for (var entry : map.entrySet()) {
            JsonObject group = new JsonObject();
            for (String name : List.of("startTime", "endTime")) {
                var f = entry.getValue().getClass().getDeclaredField(name);
                f.setAccessible(true);
                group.addProperty(name, f.getInt(entry.getValue()));
            }
            groups.add(entry.getKey().toString(), group);
        }
        root.add("groups", groups);
        return root;
    }

    /**
     * Inverse of captureCooldowns. It sets tickCount, empties the live map, so cooldowns the
     * player had before the restore are dropped, and then adds a new CooldownInstance for each
     * stored group. Because tickCount comes back with the times, the gap to each end stays the
     * same: at tick 100 with end 110, ten ticks still remain.
     */
    private static void restoreCooldowns(ServerPlayer player, JsonObject root) throws Exception {
        var cooldowns = player.getCooldowns();
        var tickField = ItemCooldowns.class.getDeclaredField("tickCount");
        var mapField = ItemCooldowns.class.getDeclaredField("cooldowns");
        tickField.setAccessible(true);
        mapField.setAccessible(true);
        tickField.setInt(cooldowns, root.get("tickCount").getAsInt());
        Map<Object, Object> map = (Map<Object, Object>) mapField.get(cooldowns);
        map.clear();
        var instanceClass = Class.forName("net.minecraft.world.item.ItemCooldowns$CooldownInstance");
        // The two int parameters take the start and end times, in the order passed below.
        var constructor = instanceClass.getDeclaredConstructor(int.class, int.class);
        constructor.setAccessible(true);
        for (var entry : root.getAsJsonObject("groups").entrySet()) {
            JsonObject group = entry.getValue().getAsJsonObject();
            map.put(net.minecraft.resources.Identifier.parse(entry.getKey()), constructor.newInstance(
                    group.get("startTime").getAsInt(), group.get("endTime").getAsInt()));
        }
    }

    /**
     * Copies every instance field of the action pack into JSON by field name, except the
     * back-reference to the player. The actions map becomes ActionType names mapped to
     * captureAction output, BlockPos fields become [x, y, z] or null, and primitives become JSON
     * primitives. Any other field type makes the whole capture throw, so restorePack only ever
     * meets these three shapes.
     */
    public static JsonObject capturePack(EntityPlayerActionPack pack) throws Exception {
        JsonObject json = new JsonObject();
        for (Field field : EntityPlayerActionPack.class.getDeclaredFields()) {
            // The player reference is left out because restorePack writes into the pack that
            // already belongs to the restored player.
            if (Modifier.isStatic(field.getModifiers()) || field.getName().equals("player")) continue;
            field.setAccessible(true);
            Object value = field.get(pack);
            if (field.getName().equals("actions")) {
                JsonObject actions = new JsonObject();
                for (var action : ((Map<EntityPlayerActionPack.ActionType, EntityPlayerActionPack.Action>) value).entrySet()) {
                    actions.add(action.getKey().name(), captureAction(action.getValue()));
                }
                json.add("actions", actions);
            } else if (field.getType() == BlockPos.class) {
                if (value == null) {
                    json.add(field.getName(), JsonNull.INSTANCE);
                } else {
                    BlockPos pos = (BlockPos) value;
                    JsonArray array = new JsonArray();
                    array.add(pos.getX());
                    array.add(pos.getY());
                    array.add(pos.getZ());
                    json.add(field.getName(), array);
                }
            } else if (field.getType().isPrimitive()) {
                json.add(field.getName(), GSON.toJsonTree(value));
            } else {
                throw new IOException("Unsupported Carpet action state: " + field.getName());
            }
        }
        return json;
    }

    /**
     * Records every non-static field of an Action, final ones included, through encodeState.
     * restorePack rebuilds the final ones through the Action constructor and sets the rest
     * directly.
     */
    private static JsonObject captureAction(EntityPlayerActionPack.Action action) throws Exception {
        JsonObject json = new JsonObject();
        for (Field field : EntityPlayerActionPack.Action.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            json.add(field.getName(), encodeState(field.get(action)));
        }
        return json;
    }

    /**
     * Turns one action field value into JSON. null becomes JSON null, and numbers, booleans and
     * strings become primitives. An object whose class is exactly java.util.Random becomes an
     * object holding the Base64 of its Java serialization under random. An object of a class under
     * the fixed generator package becomes a type and fields pair. Anything else throws, including
     * a Random subclass.
     */
    private static JsonElement encodeState(Object value) throws Exception {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            return GSON.toJsonTree(value);
        }
        JsonObject wrapper = new JsonObject();
        if (value.getClass() == java.util.Random.class) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (ObjectOutputStream stream = new ObjectOutputStream(data)) {
                stream.writeObject(value);
            }
            wrapper.addProperty("random", Base64.getEncoder().encodeToString(data.toByteArray()));
            return wrapper;
        }
        String type = value.getClass().getName();
        if (!type.startsWith("carpettisaddition.helpers.carpet.playerActionEnhanced.randomly.gen.")) {
            throw new IOException("Unsupported action extension: " + type);
        }
        wrapper.addProperty("type", type);
        JsonObject fields = new JsonObject();
        // Walks the class and all its superclasses, so inherited state is included; each value is
        // encoded recursively, which lets one generator nest inside another.
        for (Class<?> current = value.getClass(); current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                fields.add(field.getName(), encodeState(field.get(value)));
            }
        }
        wrapper.add("fields", fields);
        return wrapper;
    }

    /**
     * Reverses encodeState, with expected giving the target type. Primitives are read by Gson as
     * that type, so 3 with int.class becomes an Integer that Field.set or a constructor accepts. A
     * generator is built through its constructor, and then every instance field is overwritten
     * from the stored fields, including fields the constructor already set.
     */
    private static Object decodeState(JsonElement element, Class<?> expected) throws Exception {
        if (element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            return GSON.fromJson(element, expected);
        }
        JsonObject wrapper = element.getAsJsonObject();
        if (wrapper.has("random")) {
            byte[] data = Base64.getDecoder().decode(wrapper.get("random").getAsString());
            try (ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(data))) {
                // Only a small, shallow stream holding a plain java.util.Random may be deserialized
                stream.setObjectInputFilter(filter -> {
                    // A stream nested deeper than 4 or reading past 4096 bytes is rejected before
                    // any class is checked.
                    if (filter.depth() > 4L || filter.streamBytes() > 4096L) {
                        return ObjectInputFilter.Status.REJECTED;
                    }
                    Class<?> clazz = filter.serialClass();
                    // Callbacks that carry no class only report depth, reference or byte counts,
                    // so they pass once the size checks above have passed.
                    return clazz == null || clazz == Random.class
                            ? ObjectInputFilter.Status.ALLOWED
                            : ObjectInputFilter.Status.REJECTED;
                });
                Object value = stream.readObject();
                // The filter limits which classes are read, and this check also requires the
                // top-level result to be a Random instance.
                if (value.getClass() != Random.class) {
                    throw new IOException("Invalid RNG state");
                }
                return value;
            }
        }
        // The stored type name must carry the same package prefix that encodeState requires.
        String type = wrapper.get("type").getAsString();
        String prefix = "carpettisaddition.helpers.carpet.playerActionEnhanced.randomly.gen.";
        if (!type.startsWith(prefix)) {
            throw new IOException("Invalid action extension class");
        }
        JsonObject fields = wrapper.getAsJsonObject("fields");
        // Field names passed to each generator's constructor, in parameter order
        String[] arguments = switch (type.substring(prefix.length())) {
            case "UniformGen" -> new String[]{"lower", "upper"};
            case "GaussianGen" -> new String[]{"mu", "sigma"};
            case "PoissonGen" -> new String[]{"offset", "lambda"};
            case "TriangularGen" -> new String[]{"mode", "deviation"};
            case "RangeLimitedGen" -> new String[]{"delegate", "lowerBound", "upperBound"};
            default -> throw new IOException("Unknown action random generator");
        };
        // The class is loaded without running its static initializer and must be assignable to
        // expected, which is the declared type of the field or parameter being filled.
        Class<?> clazz = Class.forName(type, false, FakePlayers.class.getClassLoader());
        if (!expected.isAssignableFrom(clazz)) {
            throw new IOException("Incompatible action extension");
        }
        // Takes the first declared constructor whose parameter count matches the argument list,
        // e.g. two for UniformGen and three for RangeLimitedGen; if there is none, orElseThrow
        // throws.
        var constructor = java.util.Arrays.stream(clazz.getDeclaredConstructors())
                .filter(candidate -> candidate.getParameterCount() == arguments.length)
                .findFirst()
                .orElseThrow();
        constructor.setAccessible(true);
        Object[] values = new Object[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            // Each argument is decoded as the matching constructor parameter type, so
            // RangeLimitedGen's delegate, itself a stored generator, is rebuilt recursively.
            values[i] = decodeState(fields.get(arguments[i]), constructor.getParameterTypes()[i]);
        }
        Object value = constructor.newInstance(values);
        // Walks the same class chain as encodeState, so each field it wrote is written back here.
        for (Class<?> current = clazz; current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                field.set(value, decodeState(fields.get(field.getName()), field.getType()));
            }
        }
        return value;
    }

    /**
     * Writes a stored pack back field by field and throws on the first instance field, other than
     * player, that has no JSON key. The actions map is emptied and refilled, BlockPos fields come
     * from [x, y, z] or null, and every other field is read by Gson as its declared type.
     */
    public static void restorePack(EntityPlayerActionPack pack, JsonObject json) throws Exception {
        for (Field field : EntityPlayerActionPack.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.getName().equals("player")) continue;
            field.setAccessible(true);
            JsonElement value = json.get(field.getName());
            if (value == null) {
                throw new IOException("Missing action state: " + field.getName());
            }
            if (field.getName().equals("actions")) {
                Map<EntityPlayerActionPack.ActionType, EntityPlayerActionPack.Action> actions =
                        (Map<EntityPlayerActionPack.ActionType, EntityPlayerActionPack.Action>) field.get(pack);
                actions.clear();
                // The four-argument constructor receives the stored limit, interval, offset and
                // isContinuous values.
                var constructor = EntityPlayerActionPack.Action.class.getDeclaredConstructor(
                        int.class, int.class, int.class, boolean.class);
                constructor.setAccessible(true);
                for (var entry : value.getAsJsonObject().entrySet()) {
                    JsonObject data = entry.getValue().getAsJsonObject();
                    EntityPlayerActionPack.Action action = constructor.newInstance(data.get("limit").getAsInt(),
                            data.get("interval").getAsInt(), data.get("offset").getAsInt(), data.get("isContinuous").getAsBoolean());
                    for (Field actionField : EntityPlayerActionPack.Action.class.getDeclaredFields()) {
                        // Final fields are skipped because the constructor above already set them;
                        // every other instance field must be present in the stored action.
                        if (Modifier.isStatic(actionField.getModifiers()) || Modifier.isFinal(actionField.getModifiers())) {
                            continue;
                        }
                        actionField.setAccessible(true);
                        if (!data.has(actionField.getName())) {
                            throw new IOException("Missing action phase");
                        }
                        actionField.set(action, decodeState(data.get(actionField.getName()), actionField.getType()));
                    }
                    // ActionType.valueOf throws on a stored name that is not a constant.
                    actions.put(EntityPlayerActionPack.ActionType.valueOf(entry.getKey()), action);
                }
            } else if (field.getType() == BlockPos.class) {
                if (value.isJsonNull()) {
                    field.set(pack, null);
                } else {
                    JsonArray array = value.getAsJsonArray();
                    field.set(pack, new BlockPos(array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt()));
                }
            } else {
                field.set(pack, GSON.fromJson(value, field.getType()));
            }
        }
        // After the raw field writes, the stored sneaking and sprinting values also go through the
        // pack's setters, which requires keys with exactly these names.
        pack.setSneaking(json.get("sneaking").getAsBoolean());
        pack.setSprinting(json.get("sprinting").getAsBoolean());
    }

    /**
     * Rebuilds each fake row. It checks the UUID and the dimension, then either creates and logs
     * in a new fake player or reuses the one online with that UUID. It then loads the NBT and
     * fixes the dimension, then restores ender pearls, the vehicle, cooldowns, the action pack and
     * item use, in that order. Non-fake rows are skipped.
     */
    public static void restore(MinecraftServer server, JsonArray array) throws Exception {
        // Every fake row's NBT is decoded first, so a corrupt or oversized tag in any row throws
        // before the first player is created or changed.
        java.util.Map<JsonObject, CompoundTag> tags = PlayerNbt.readAll(array);
        for (JsonElement element : array) {
            JsonObject item = element.getAsJsonObject();
            if (!item.get("fake").getAsBoolean()) {
                continue;
            }
            UUID entityId = UUID.fromString(item.get("uuid").getAsString());
            ServerPlayer existing = server.getPlayerList().getPlayer(entityId);
            // A real player already holding this UUID stops the restore instead of being
            // overwritten.
            if (existing != null && !(existing instanceof EntityPlayerMPFake)) {
                throw new IOException("Player UUID collision");
            }
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                    net.minecraft.resources.Identifier.parse(item.get("dimension").getAsString()));
            ServerLevel level = server.getLevel(key);
            if (level == null) {
                throw new IOException("Missing fake player dimension");
            }
            EntityPlayerMPFake player;
            if (existing == null) {
                // The fake player's constructor is reached by reflection and takes the server,
                // level, profile, client information and shadow flag.
                var constructor = EntityPlayerMPFake.class.getDeclaredConstructor(MinecraftServer.class, ServerLevel.class,
                        com.mojang.authlib.GameProfile.class, net.minecraft.server.level.ClientInformation.class, boolean.class);
                constructor.setAccessible(true);
                var properties = com.google.common.collect.ImmutableMultimap.<String, com.mojang.authlib.properties.Property>builder();
                for (JsonElement propertyElement : item.getAsJsonArray("properties")) {
                    JsonObject property = propertyElement.getAsJsonObject();
                    JsonElement signature = property.get("signature");
                    properties.put(property.get("key").getAsString(), new com.mojang.authlib.properties.Property(
                            property.get("name").getAsString(), property.get("value").getAsString(),
                            signature.isJsonNull() ? null : signature.getAsString()));
                }
                com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(
                        entityId, item.get("name").getAsString(), new com.mojang.authlib.properties.PropertyMap(properties.build()));
                net.minecraft.server.level.ClientInformation info = net.minecraft.server.level.ClientInformation.createDefault();
                player = constructor.newInstance(server, level, profile, info, item.get("shadow").getAsBoolean());
                // Joins the new player to the player list as a login would, through a fake
                // connection, with the cookie's latency set to 0.
                server.getPlayerList().placeNewPlayer(new FakeClientConnection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND),
                        player, new net.minecraft.server.network.CommonListenerCookie(profile, 0, info, false));
            } else {
                player = (EntityPlayerMPFake) existing;
            }
            // The map is keyed by object identity, so this lookup works because item is the same
            // JsonObject instance that readAll saw in this array.
            CompoundTag tag = tags.get(item);
            var input = net.minecraft.world.level.storage.TagValueInput.create(
                    ProblemReporter.DISCARDING, player.registryAccess(), tag);
            // The shadow flag is set on both new and reused players, before the NBT is loaded.
            player.isAShadow = item.get("shadow").getAsBoolean();
            player.load(input);
            // A reused player may stand in another dimension, so it is moved to the snapshot's one.
            if (player.level() != level) {
                player.teleportTo(level, player.getX(), player.getY(), player.getZ(), java.util.Set.of(),
                        player.getYRot(), player.getXRot(), true);
            }
            // Pearls and the vehicle are spawned from the same input after the player is in the
            // snapshot's level.
            player.loadAndSpawnEnderPearls(input);
            player.loadAndSpawnParentVehicle(input);
            // This runs only when the NBT spawned no vehicle. It searches every level for the
            // recorded mount's UUID and silently skips the ride if the mount is not found.
            if (item.has("vehicle") && player.getVehicle() == null) {
                UUID mountId = UUID.fromString(item.get("vehicle").getAsString());
                Entity mount = null;
                for (ServerLevel candidate : server.getAllLevels()) {
                    mount = candidate.getEntity(mountId);
                    if (mount != null) break;
                }
                if (mount != null) player.startRiding(mount, true, true);
            }
            restoreCooldowns(player, item.getAsJsonObject("cooldowns"));
            restorePack(((ServerPlayerInterface) player).getActionPack(), item.getAsJsonObject("actionPack"));
            // startUsingItem sets its own remaining count, so the saved useTicks value is written
            // over it afterwards by reflection.
            if (item.get("using").getAsBoolean()) {
                player.startUsingItem(InteractionHand.valueOf(item.get("hand").getAsString()));
                var field = LivingEntity.class.getDeclaredField("useItemRemaining");
                field.setAccessible(true);
                field.setInt(player, item.get("useTicks").getAsInt());
            }
        }
    }
}
