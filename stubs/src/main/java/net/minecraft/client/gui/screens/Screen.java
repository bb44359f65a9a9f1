// Stand-in for Minecraft's Screen: title, size, font, widgets; render draws the background and widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> renderables = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {}

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return widget;
    }

    protected void clearWidgets() { renderables.clear(); }

    public List<AbstractWidget> renderables() { return List.copyOf(renderables); }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        for (AbstractWidget w : renderables()) w.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws nothing here; Minecraft dims or blurs the world behind the screen.
     */
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    public void onClose() { minecraft.setScreen(null); }

    public void removed() {}

    /**
     * Reads the sneak key mapping here; Minecraft checks the physical left and right Shift keys,
     * whatever sneak is bound to.
     */
    public static boolean hasShiftDown() { return Minecraft.getInstance().options.keyShift.isDown(); }

    public static boolean hasControlDown() { return Minecraft.getInstance().controlDown; }
}
