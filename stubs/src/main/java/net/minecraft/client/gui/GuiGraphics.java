// Stand-in for Minecraft's GuiGraphics: records the strings, fills, textures and items drawn.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import standin.Recorder;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final int width;
    private final int height;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public PoseStack pose() { return pose; }

    /** Where (x, y) lands after the pose, with its scale when it is not 1. */
    private String at(int x, int y) {
        org.joml.Matrix4f m = pose.last().pose();
        float sx = m.m00();
        String s = String.format("%d,%d", Math.round(sx * x + m.m30()), Math.round(m.m11() * y + m.m31()));
        return Math.abs(sx - 1) > 1.0E-3 ? s + String.format(" scale %.2f", sx) : s;
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        // Records the corners without the pose, unlike text and textures; Minecraft's fill
        // transforms them by the pose.
        Recorder.record(String.format("fill %d,%d..%d,%d #%08X", x1, y1, x2, y2, color));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        Recorder.record(String.format("text '%s' at %s #%06X", text, at(x, y), color & 0xFFFFFF));
        return x + font.width(text);
    }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color, true); }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text.getString(), x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        Recorder.record(String.format("texture %s at %s size %dx%d", texture, at(x, y), w, h));
    }

    public void blit(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) {
        Recorder.record(String.format("texture %s at %s size %dx%d", texture, at(x, y), w, h));
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int w, int h) {
        Recorder.record(String.format("texture %s at %s size %dx%d", texture, at(x, y), w, h));
    }

    public void renderItem(ItemStack stack, int x, int y) {
        Recorder.record(String.format("item %s at %s", stack.isEmpty() ? "empty" : stack.getItem(), at(x, y)));
    }

    /**
     * Does nothing here; Minecraft's setColor tints everything drawn after it until it is reset.
     */
    public void setColor(float r, float g, float b, float a) {}
}
