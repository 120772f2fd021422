// Stand-in for the game's frame buffer; there is no renderer, only its size.
package com.mojang.blaze3d.pipeline;

public record RenderTarget(int width, int height) {
}
