// Stand-in for Minecraft's window: a fixed GUI-scaled size.
package net.minecraft.client;

public class Window {
    /**
     * Fixed sizes here; Minecraft's window reports its real size and GUI scale.
     */
    public int getGuiScaledWidth() { return 427; }

    public int getGuiScaledHeight() { return 240; }

    public int getWidth() { return 854; }

    public int getHeight() { return 480; }
}
