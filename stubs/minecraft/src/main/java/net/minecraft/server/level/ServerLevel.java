// Stand-in for a server world: the blocks set in it, which are saved with the world.
package net.minecraft.server.level;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    /**
     * Always returns true and ignores the flags, while the game returns false when the block does
     * not change and uses the flags for updates.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.is(Blocks.AIR)) blocks.remove(pos);
        else blocks.put(pos, state);
        return true;
    }

    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    /**
     * Looks only among online players, in any dimension, whereas the game looks up any entity in
     * this level.
     */
    public Entity getEntity(UUID id) { return server.getPlayerList().getPlayer(id); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        blocks.forEach((pos, state) -> tag.putString(pos.getX() + "," + pos.getY() + "," + pos.getZ(), state.getBlock().id()));
        return tag;
    }

    public void load(CompoundTag tag) {
        for (String key : tag.keySet()) {
            String[] xyz = key.split(",");
            setBlock(new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2])),
                Blocks.byId(tag.getStringOr(key, "minecraft:air")).defaultBlockState(), 3);
        }
    }
}
