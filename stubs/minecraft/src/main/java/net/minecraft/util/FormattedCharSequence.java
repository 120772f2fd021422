// Stand-in for the game's formatted text line; the stand-in has no formatting.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
