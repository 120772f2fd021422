// Stand-in for a placed block's state; the stand-in's blocks have no properties.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public record BlockState(Block getBlock) {
    public boolean is(Block block) { return getBlock.equals(block); }
}
