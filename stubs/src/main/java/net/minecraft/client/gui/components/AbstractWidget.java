// Stand-in for Minecraft's GUI widget: bounds, message, tooltip; draws its message when rendered.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private int x, y;
    protected int width, height;
    private Component message;
    private Tooltip tooltip;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Component getMessage() { return message; }

    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    public Tooltip getTooltip() { return tooltip; }

    public abstract void onClick(double mouseX, double mouseY);

    /**
     * Draws nothing and ignores visible; Minecraft's widget draws itself when visible.
     */
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    /** How the launcher lists the widget. */
    public abstract String describe();
}
