// Stand-in for the game's blocks: the few that the mod and the console use.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = new Block("minecraft:air");
    public static final Block STONE = new Block("minecraft:stone");
    public static final Block GOLD_BLOCK = new Block("minecraft:gold_block");
    public static final Block DIAMOND_BLOCK = new Block("minecraft:diamond_block");
    private static final Map<String, Block> BY_ID = Map.of(AIR.id(), AIR, STONE.id(), STONE, GOLD_BLOCK.id(), GOLD_BLOCK, DIAMOND_BLOCK.id(), DIAMOND_BLOCK);

    private Blocks() {
    }

    /** Null for an unknown block. */
    public static Block byId(String id) { return BY_ID.get(Identifier.parse(id).toString()); }
}
