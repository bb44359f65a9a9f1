// Stand-in for Minecraft's layered HUD drawing.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

/**
 * Only the Layer interface here; Minecraft's LayeredDraw also holds layers and draws them in
 * order.
 */
public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker deltaTracker);
    }
}
