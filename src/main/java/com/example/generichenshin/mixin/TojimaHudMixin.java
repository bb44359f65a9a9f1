/*
 * Client-only mixin that adds drawing after KRC's AbilityHudOverlay.render returns. It runs only
 * for a player in Tojima mask form who is not transformed by a RiderDriverItem in the feet slot.
 * It draws punch and kick icons in 18-pixel holders, and in creative mode an ability meter read
 * from KRC attributes. Positions scale with the GUI size, and any exception just skips the extra
 * drawing.
 */
package com.example.generichenshin.mixin;

import com.example.generichenshin.tojima.TojimaMaskService;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;
import com.kelco.kamenridercraft.world.attribute.KRCAttributes;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 在 KRC 的 AbilityHudOverlay 渲染结束后，为未变身的面具形态玩家
 * 额外绘制拳击 / 踢击图标；创造模式下再绘制能量槽。
 */
@Mixin(targets = "com.kelco.kamenridercraft.client.gui.overlays.AbilityHudOverlay", remap = false)
public abstract class TojimaHudMixin {
    /**
     * All textures come from the kamenridercraft namespace, so the added icons match KRC's own HUD
     * art.
     */
    private static final ResourceLocation GH_HOLDER = ResourceLocation.fromNamespaceAndPath(
            "kamenridercraft", "textures/gui/hud/ability_overlay.png");
    private static final ResourceLocation GH_PUNCH_ICON = ResourceLocation.fromNamespaceAndPath(
            "kamenridercraft", "textures/mob_effect/punch.png");
    private static final ResourceLocation GH_KICK_ICON = ResourceLocation.fromNamespaceAndPath(
            "kamenridercraft", "textures/mob_effect/rider_kick.png");
    private static final ResourceLocation GH_METER_BG = ResourceLocation.fromNamespaceAndPath(
            "kamenridercraft", "textures/gui/hud/action_meter_background.png");
    private static final ResourceLocation GH_METER_FILL = ResourceLocation.fromNamespaceAndPath(
            "kamenridercraft", "textures/gui/hud/action_meter_progress.png");

    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void gh$drawTojimaIcons(GuiGraphics gui, DeltaTracker partialTicks, CallbackInfo ci) {
        try {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer mp = mc.player;
            if (mp == null) return;
            if (mc.options.hideGui || mp.isSpectator()) return;
            // Also skipped when the GUI is hidden or the player is spectating.
            if (!TojimaMaskService.isMaskForm(mp)) return;
            // 已通过 KRC 驱动器变身时不绘制
            if (mp.getItemBySlot(EquipmentSlot.FEET).getItem() instanceof RiderDriverItem rd
                    && rd.isTransformed(mp)) return;

            int w = gui.guiWidth();
            int h = gui.guiHeight();
            int cx = w / 2;
            int cy = h / 2;

            // The -9 centres an 18-pixel holder on the scaled point. For a 854x480 GUI, cx = 427
            // and cy = 240, giving punchX 140, kickX 97 and rowY 411, so the kick icon sits left
            // of the punch icon.
            int punchX = (int) (cx * 0.35) - 9;
            int rowY = (int) (cy + cy * 0.75) - 9;
            int kickX = (int) (cx * 0.25) - 9;

            // blit takes texture, x, y, u, v, width, height, textureWidth, textureHeight; each
            // 14-pixel icon is inset by 2 inside its holder.
            gui.blit(GH_HOLDER, punchX, rowY, 0, 0, 18, 18, 18, 18);
            gui.blit(GH_PUNCH_ICON, punchX + 2, rowY + 2, 0, 0, 14, 14, 14, 14);

            gui.blit(GH_HOLDER, kickX, rowY, 0, 0, 18, 18, 18, 18);
            gui.blit(GH_KICK_ICON, kickX + 2, rowY + 2, 0, 0, 14, 14, 14, 14);

            // 创造模式下显示能量槽
            if (mp.isCreative()) {
                AttributeInstance maxAttr = mp.getAttribute(KRCAttributes.MAX_ABILITY_METER);
                AttributeInstance curAttr = mp.getAttribute(KRCAttributes.ABILITY_METER);
                // A missing attribute or a non-positive maximum skips the meter entirely.
                if (maxAttr != null && curAttr != null && maxAttr.getValue() > 0) {
                    int max = (int) maxAttr.getValue();
                    int cur = (int) curAttr.getValue();
                    // Fill width is the cur/max share of 49 pixels, capped at full: cur 30 of max
                    // 60 gives 24.
                    int maxBar = (int) (49.0 * Math.min((double) cur / max, 1.0));
                    // The meter's right edge sits at (int)(cx * 0.405), about 5 pixels above the
                    // icon row's scaled line.
                    int mx = (int) (cx * 0.405) - 49;
                    int my = cy + (int) (cy * 0.65) - 5;
                    gui.blit(GH_METER_BG, mx, my, 0, 0, 49, 5, 49, 5);
                    // With cur at 0 or less only the empty background is shown; otherwise the fill
                    // texture is cut off at maxBar pixels from the left.
                    if (cur > 0) {
                        gui.blit(GH_METER_FILL, mx, my, 0, 0, maxBar, 5, 49, 5);
                    }
                }
            }
        } catch (Throwable ignored) {
            // 出错时跳过额外绘制
        }
    }
}
