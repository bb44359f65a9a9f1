/*
 * Adds a HUD layer above all others, shown only while a wheel mode is open and the list is
 * non-empty. In the bottom-left corner it draws the previous item, the selected item enlarged 1.5
 * times, the next item, the selected item's name and position, and a red label in delete mode.
 */
package com.example.generichenshin.addon.client;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

public final class ItemWheelHud {
    private ItemWheelHud() {}
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("generic_henshin_item_wheel", "hud"), ItemWheelHud::render);
    }
    public static void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        if (!ItemWheelClient.isActive() && !ItemWheelClient.isDeleteActive()) return;
        List<ItemStack> items = ItemWheelClient.getItems();
        if (items.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        int height = minecraft.getWindow().getGuiScaledHeight();
        int center = ItemWheelClient.getSelectedIndex();
        int total = items.size();
        // The indices wrap on both sides. With 3 items and index 0, prev is 2 and next is 1; with
        // one item, all three slots show the same stack.
        int current = Math.floorMod(center, total);
        int prev = Math.floorMod(center - 1, total);
        int next = Math.floorMod(center + 1, total);
        int x = 4;
        int y = height - 40;

        guiGraphics.renderItem(items.get(prev), x, y + 4);
        ItemStack centerStack = items.get(current);
        // The push and pop keep the translate and scale limited to the centre icon, so the
        // 16-pixel item is drawn at 24 pixels.
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(x + 18, y, -75f);
        guiGraphics.pose().scale(1.5f, 1.5f, 1.5f);
        guiGraphics.renderItem(centerStack, 0, 0);
        guiGraphics.pose().popPose();
        guiGraphics.renderItem(items.get(next), x + 44, y + 4);

        String name = truncateName(centerStack.getHoverName().getString());
        guiGraphics.drawString(font, name, x + 62, y + 4, 0xFFFFFF);
        // The position is shown one-based, for example "1/3" for index 0.
        guiGraphics.drawString(font, (current + 1) + "/" + total, x + 62, y + 14, 0xAAAAAA);

        if (ItemWheelClient.isDeleteActive()) {
            guiGraphics.drawString(font, "删除", x, y - 10, 0xFF5555);
        }
    }
    private static String truncateName(String name) {
        // Names longer than 12 UTF-16 chars keep their first 12 and get "..." appended.
        return name.length() > 12 ? name.substring(0, 12) + "..." : name;
    }
}
