// Stand-in for KRC's ability HUD layer: punch and kick icons and the ability meter of a transformed rider (target of the mod's two HUD mixins).
package com.kelco.kamenridercraft.client.gui.overlays;

import com.kelco.kamenridercraft.KamenRiderCraftCore;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;
import com.kelco.kamenridercraft.world.attribute.KRCAttributes;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

public class AbilityHudOverlay implements LayeredDraw.Layer {
    private static final ResourceLocation HOLDER = texture("gui/hud/ability_overlay");
    private static final ResourceLocation PUNCH = texture("mob_effect/punch");
    private static final ResourceLocation KICK = texture("mob_effect/rider_kick");
    private static final ResourceLocation METER = texture("gui/hud/action_meter_background");
    private static final ResourceLocation METER_FILL = texture("gui/hud/action_meter_progress");

    public static boolean shouldShowIcons(Player player) {
        return player.getItemBySlot(EquipmentSlot.FEET).getItem() instanceof RiderDriverItem belt && belt.isTransformed(player);
    }

    @Override
    public void render(GuiGraphics gui, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || mc.options.hideGui || player.isSpectator() || !shouldShowIcons(player)) return;
        int cx = gui.guiWidth() / 2, cy = gui.guiHeight() / 2, y = (int) (cy * 1.75) - 9;
        icon(gui, PUNCH, (int) (cx * 0.35) - 9, y);
        icon(gui, KICK, (int) (cx * 0.25) - 9, y);
        AttributeInstance meter = player.getAttribute(KRCAttributes.ABILITY_METER);
        AttributeInstance max = player.getAttribute(KRCAttributes.MAX_ABILITY_METER);
        if (meter == null || max == null || max.getValue() <= 0) return;
        int x = (int) (cx * 0.405) - 49, my = cy + (int) (cy * 0.65) - 5;
        gui.blit(METER, x, my, 0, 0, 49, 5, 49, 5);
        gui.blit(METER_FILL, x, my, 0, 0, (int) (49 * Math.min(meter.getValue() / max.getValue(), 1.0)), 5, 49, 5);
    }

    private static void icon(GuiGraphics gui, ResourceLocation icon, int x, int y) {
        gui.blit(HOLDER, x, y, 0, 0, 18, 18, 18, 18);
        gui.blit(icon, x + 2, y + 2, 0, 0, 14, 14, 14, 14);
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath(KamenRiderCraftCore.MODID, "textures/" + path + ".png");
    }
}
