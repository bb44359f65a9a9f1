/*
 * Polls key presses once per client tick and sends action requests to the server. It also runs a
 * form-switch preview, opened by holding Ctrl+V or by scrolling, using the form list from
 * FormListSyncClient. Cooldown and preview timers count down before any input is read, and while a
 * screen is open the hold, delete and preview state is reset instead. A preview is confirmed
 * either when the hold is released or on each scroll, depending on config; a confirm sends a
 * switch request, or a delete request while delete mode is on. The HUD reads the static getters at
 * the end.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.blade.combat.BladeCombatSkillModule;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.faiz.combat.FaizCombatSkillModule;
import com.example.generichenshin.network.ActionRequestPacket;
import com.example.generichenshin.network.AgitoEmptySlashPacket;
import com.example.generichenshin.network.BladeEmptySlashPacket;
import com.example.generichenshin.network.FaizEmptySlashPacket;
import com.example.generichenshin.network.FormDeleteRequestPacket;
import com.example.generichenshin.network.FormSwitchRequestPacket;
import com.example.generichenshin.service.ElytraBoostService;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * 核心按键：变身、保存武器、踢击模式、拳、踢、滑翔加速；Ctrl+V 按住时滚轮切换形态预览，
 * 删除键进入删除模式；空挥斩击。HUD 读取这里的静态状态。
 */
public final class ClientGameEvents {
    /**
     * Each name becomes the translation key "key.generic_henshin.<name>"; these codes are only
     * defaults that players can rebind.
     */
    private static final KeyMapping TRANSFORM = key("transform", GLFW.GLFW_KEY_H);
    private static final KeyMapping SAVE = key("save", GLFW.GLFW_KEY_J);
    private static final KeyMapping KICK_MODE = key("kickmode", GLFW.GLFW_KEY_K);
    private static final KeyMapping PUNCH = key("punch", GLFW.GLFW_KEY_R);
    private static final KeyMapping KICK = key("kick", GLFW.GLFW_KEY_G);
    private static final KeyMapping ELYTRA_BOOST = key("elytra_boost", GLFW.GLFW_KEY_B);
    // 与 Ctrl 同按；Shift+V 属于物品轮盘
    private static final KeyMapping SWITCH = key("switch", GLFW.GLFW_KEY_V);
    private static final KeyMapping DELETE = key("delete", GLFW.GLFW_KEY_X);
    // 拳/踢按下后的本地冷却，HUD 显示为变暗
    private static final int PRESS_COOLDOWN_TICKS = 20;
    // 不按住切换键滚动时预览的显示时长
    private static final int PREVIEW_SHOW_TICKS = 40;

    /**
     * These cooldowns are package-private so other client classes in this package can read them,
     * for example to dim the HUD.
     */
    static int punchCooldown;
    static int kickCooldown;
    /**
     * Starts true; punch and kick are sent only while it is true, and setKickModeLocal changes it.
     */
    private static boolean kickModeLocal = true;
    /**
     * Whether the Ctrl+V hold was active on the previous tick; used to detect when the hold starts
     * and ends.
     */
    private static boolean holding;
    private static boolean deleteActive;
    /**
     * Can hold any int; confirm wraps it with floorMod before using it.
     */
    private static int previewIndex;
    private static int previewTicks;
    /**
     * Set from config after a switch request is sent; while above zero, immediate-mode scroll
     * confirms are ignored.
     */
    private static int switchCooldown;

    private ClientGameEvents() {}

    private static KeyMapping key(String name, int code) {
        return new KeyMapping("key.generic_henshin." + name, code, "key.categories.generic_henshin");
    }

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        for (KeyMapping k : new KeyMapping[] {TRANSFORM, SAVE, KICK_MODE, PUNCH, KICK, ELYTRA_BOOST, SWITCH, DELETE}) {
            event.register(k);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Counting down before input means a press at tick t sets 20, and the next press is
        // accepted 20 ticks later.
        if (punchCooldown > 0) punchCooldown--;
        if (kickCooldown > 0) kickCooldown--;
        if (switchCooldown > 0) switchCooldown--;
        if (previewTicks > 0) previewTicks--;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) {
            holding = false; deleteActive = false; previewTicks = 0;
            return;
        }
        // pressed drains every queued click, so several presses within one tick send one request.
        if (pressed(TRANSFORM)) send("transform");
        if (pressed(SAVE)) send("save");
        if (pressed(KICK_MODE)) send("kickmode");
        // 拳/踢只在踢击模式下发送
        if (pressed(PUNCH) && kickModeLocal && punchCooldown == 0) { send("punch"); punchCooldown = PRESS_COOLDOWN_TICKS; }
        if (pressed(KICK) && kickModeLocal && kickCooldown == 0) { send("kick"); kickCooldown = PRESS_COOLDOWN_TICKS; }
        // The boost is sent only while the local player is gliding.
        if (pressed(ELYTRA_BOOST) && ElytraBoostService.isGliding(mc.player)) send("elytra_boost");

        // Holding does not count when the synced form list is empty, so no preview opens.
        boolean hold = SWITCH.isDown() && Screen.hasControlDown() && !FormListSyncClient.forms().isEmpty();
        // When the hold starts, the preview jumps to the current form.
        if (hold && !holding) previewIndex = currentIndex();
        // When the hold ends and release-to-switch is on, the previewed form is confirmed:
        // switched to, or deleted if delete mode is on.
        if (!hold && holding && HenshinConfig.isSwitchOnKeyRelease()) confirm();
        holding = hold;
        // The delete key does anything only while a preview is showing, and each press keeps the
        // preview open for another 40 ticks.
        if (pressed(DELETE) && previewOpen()) {
            // 松开确认时删除随松开发送；否则第二次按删除键删除当前预览形态
            if (deleteActive && !onRelease()) confirm();
            else deleteActive = !deleteActive;
            previewTicks = PREVIEW_SHOW_TICKS;
        }
        // When the preview closes, delete mode ends too, so it never carries over to the next
        // preview.
        if (!previewOpen()) deleteActive = false;
    }

    @SubscribeEvent
    public static void onMouseScrolled(InputEvent.MouseScrollingEvent event) {
        List<String> forms = FormListSyncClient.forms();
        double dy = event.getScrollDeltaY();
        // No forms, or a purely horizontal scroll, leaves the event for the game to handle.
        if (forms.isEmpty() || dy == 0) return;
        // Config can require the Ctrl+V hold; if it doesn't, scrolling alone opens a timed
        // preview.
        if (!holding && HenshinConfig.isMouseWheelSwitchRequiresHold()) return;
        // Cancelled so the hotbar does not scroll while cycling forms.
        event.setCanceled(true);
        // 立即切换模式下每格滚动即确认，受连按冷却限制
        boolean now = !onRelease() && !deleteActive;
        // The event is already cancelled, so a scroll during cooldown is swallowed without moving
        // the preview.
        if (now && switchCooldown > 0) return;
        if (!previewOpen()) previewIndex = currentIndex();
        // Scrolling up moves back one form and scrolling down moves forward, wrapping around. For
        // example, index 0 in a list of 3 scrolled up becomes 2.
        previewIndex = Math.floorMod(previewIndex + (dy > 0 ? -1 : 1), forms.size());
        previewTicks = PREVIEW_SHOW_TICKS;
        if (now) confirm();
    }

    @SubscribeEvent
    public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        Player player = event.getEntity();
        ItemStack held = player.getMainHandItem();
        // Only fires for a transformed player holding something; an empty hand sends nothing.
        if (held.isEmpty() || !KrcCompat.isTransformed(player)) return;
        // 服务端再校验形态与武器；这里按手持物品选一种空挥包
        PacketDistributor.sendToServer(FaizCombatSkillModule.isFaizSword(held) ? new FaizEmptySlashPacket()
                : BladeCombatSkillModule.isBladeSword(held) ? new BladeEmptySlashPacket()
                : new AgitoEmptySlashPacket());
    }

    /**
     * Sends a delete request in delete mode, otherwise a switch request. Choosing the form already
     * active sends nothing and starts no cooldown.
     */
    private static void confirm() {
        List<String> forms = FormListSyncClient.forms();
        if (forms.isEmpty()) return;
        String id = forms.get(Math.floorMod(previewIndex, forms.size()));
        if (deleteActive) {
            deleteActive = false;
            PacketDistributor.sendToServer(new FormDeleteRequestPacket(id));
        } else if (!id.equals(FormListSyncClient.currentFormId())) {
            switchCooldown = HenshinConfig.getSwitchCooldownTicks();
            PacketDistributor.sendToServer(new FormSwitchRequestPacket(id));
        }
    }

    private static int currentIndex() {
        String current = FormListSyncClient.currentFormId();
        // If the current form is not in the list, indexOf gives -1, which is clamped to 0.
        return current == null ? 0 : Math.max(0, FormListSyncClient.forms().indexOf(current));
    }

    /**
     * The preview is open while Ctrl+V is held, or while the timer from a scroll or delete press
     * runs.
     */
    private static boolean previewOpen() { return holding || previewTicks > 0; }

    /**
     * Release-to-switch only applies during a hold; a timed preview opened by scrolling acts
     * immediately.
     */
    private static boolean onRelease() { return holding && HenshinConfig.isSwitchOnKeyRelease(); }

    /**
     * Draining the whole queue keeps stale clicks from firing on later ticks.
     */
    private static boolean pressed(KeyMapping key) {
        boolean any = false;
        while (key.consumeClick()) any = true;
        return any;
    }

    private static void send(String action) {
        PacketDistributor.sendToServer(new ActionRequestPacket(action));
    }

    static void setKickModeLocal(boolean on) { kickModeLocal = on; }

    public static boolean isKickModeLocal() { return kickModeLocal; }

    /**
     * The preview is visible only when the HUD option is on and the preview is open.
     */
    public static boolean isSwitchPreviewVisible() { return HenshinConfig.isSwitchPreviewHud() && previewOpen(); }

    public static List<String> getPreviewFormIds() { return FormListSyncClient.forms(); }

    public static int getPreviewIndex() { return previewIndex; }

    public static boolean isDeleteActive() { return deleteActive; }
}
