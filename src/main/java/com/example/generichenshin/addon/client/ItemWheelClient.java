/*
 * Turns key presses, Shift, mouse and scroll input into a client-side selection state machine for
 * the item wheel. Each client tick opens a "use" or "delete" mode and, on release, sends an
 * ItemWheelActionPacket with the action name and selected index to the server. Scrolling moves the
 * selection while a mode is open. receiveSync replaces the item list and resets every mode.
 * ItemWheelHud draws from the getters.
 */
package com.example.generichenshin.addon.client;

import com.example.generichenshin.addon.network.ItemWheelActionPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class ItemWheelClient {
    private static final KeyMapping WHEEL_HOLD = new KeyMapping("key.generic_henshin_item_wheel.hold", GLFW.GLFW_KEY_V, "key.categories.generic_henshin_item_wheel");
    private static final KeyMapping SAVE_KEY = new KeyMapping("key.generic_henshin_item_wheel.save", GLFW.GLFW_KEY_Z, "key.categories.generic_henshin_item_wheel");
    private static final KeyMapping DELETE_KEY = new KeyMapping("key.generic_henshin_item_wheel.delete",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, "key.categories.generic_henshin_item_wheel");
    /**
     * This is the client's copy of the synced list, replaced as a whole by receiveSync, and
     * selectedIndex indexes into it.
     */
    private static List<ItemStack> items = new ArrayList<>();
    private static String currentFormId = "";
    private static int selectedIndex;
    private static boolean active;
    private static boolean deleteActive;
    private static boolean middleDown;
    private ItemWheelClient() {}
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(WHEEL_HOLD);
        event.register(SAVE_KEY);
        event.register(DELETE_KEY);
    }
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Having no player or an open screen cancels both modes without sending anything.
        if (minecraft.player == null || minecraft.screen != null) { active = false; deleteActive = false; return; }
        boolean emptyHand = minecraft.player.getMainHandItem().isEmpty();
        boolean wantUse = (WHEEL_HOLD.isDown() && Screen.hasShiftDown()) || middleDown;
        boolean wantDel = emptyHand && DELETE_KEY.isDown() && Screen.hasShiftDown();

        // Delete takes priority: it closes use mode, and releasing it sends "delete" with the
        // current index unless the list is empty.
        if (wantDel) {
            if (active) active = false;
            if (!deleteActive) { deleteActive = true; selectedIndex = 0; }
        } else if (deleteActive) {
            if (!items.isEmpty()) PacketDistributor.sendToServer(new ItemWheelActionPacket("delete", selectedIndex));
            deleteActive = false;
        }

        // A mode opens only on the rising edge, starting at index 0.
        if (!deleteActive && wantUse && !active) { active = true; selectedIndex = 0; }
        // Releasing the hold key or middle button sends "use", and nothing is sent when the list
        // is empty.
        if (active && !wantUse) {
            if (!items.isEmpty()) PacketDistributor.sendToServer(new ItemWheelActionPacket("use", selectedIndex));
            active = false;
        }
        if (active || deleteActive) {
            if (!items.isEmpty()) selectedIndex = Math.floorMod(selectedIndex, items.size());
        }
        // consumeClick drains one queued press per tick. Saving needs a non-empty main hand and
        // Shift, and always sends index 0.
        if (SAVE_KEY.consumeClick() && !emptyHand && Screen.hasShiftDown()) {
            PacketDistributor.sendToServer(new ItemWheelActionPacket("save", 0));
        }
    }
    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        // Button 2 is the GLFW middle button. Action 1 (press) sets the flag, and any other action
        // clears it.
        if (event.getButton() == 2) middleDown = event.getAction() == 1;
    }
    @SubscribeEvent
    public static void onMouseScrolled(InputEvent.MouseScrollingEvent event) {
        if (!active && !deleteActive) return;
        if (items.isEmpty()) return;
        double dy = event.getScrollDeltaY();
        if (dy == 0) return;
        // Each scroll event moves exactly one slot whatever its size, wrapping around; with 3
        // items, index 2 plus 1 becomes 0. Cancelling keeps vanilla from also handling the scroll.
        selectedIndex = Math.floorMod(selectedIndex + (dy > 0 ? 1 : -1), items.size());
        event.setCanceled(true);
    }
    public static void receiveSync(String formId, List<ItemStack> synced) {
        currentFormId = formId == null ? "" : formId;
        // The list is copied, so later changes to the caller's list do not affect the wheel.
        items = new ArrayList<>(synced);
        selectedIndex = 0;
        active = false;
        deleteActive = false;
    }
    public static boolean isActive() { return active; }
    public static boolean isDeleteActive() { return deleteActive; }
    public static List<ItemStack> getItems() { return items; }
    public static int getSelectedIndex() { return selectedIndex; }
}
