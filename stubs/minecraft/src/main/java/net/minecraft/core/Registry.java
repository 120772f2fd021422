// Stand-in for the game's registry type; the stand-in only names registries.
package net.minecraft.core;

public interface Registry<T> {
}
