// Stand-in for the parts of a teleport that may be relative; the stand-in has none, so every teleport is absolute.
package net.minecraft.world.entity;

public enum Relative {
}
