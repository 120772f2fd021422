// Stand-in for the game's renderer: only its main render target, at the GUI size.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class GameRenderer {
    private final RenderTarget mainRenderTarget = new RenderTarget(640, 360);

    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
}
