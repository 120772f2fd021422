// Stand-in for a new world's dimensions; the stand-in generates no terrain.
package net.minecraft.world.level.levelgen;

public record WorldDimensions() {
}
