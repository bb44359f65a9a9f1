// Stand-in for Minecraft's in-game GUI: its tick counter and the registered GUI layers.
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.resources.ResourceLocation;

public class Gui {
    public final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();
    private int tickCount;

    public int getGuiTicks() { return tickCount; }

    public void tick() { tickCount++; }

    /** Draws every layer in order, as a frame of the HUD. */
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        layers.forEach((id, layer) -> layer.render(graphics, delta));
    }
}
