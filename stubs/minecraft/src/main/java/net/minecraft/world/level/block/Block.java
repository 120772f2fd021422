// Stand-in for a block type.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public record Block(String id) {
    public BlockState defaultBlockState() { return new BlockState(this); }
}
