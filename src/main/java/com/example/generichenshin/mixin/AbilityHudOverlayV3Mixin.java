/*
 * Mixin into the KRC AbilityHudOverlay's shouldShowIcons that makes the ability icons show while
 * the player wears the V3 Tojima mask in the head slot.
 */
package com.example.generichenshin.mixin;

import com.example.generichenshin.tojima.TojimaMaskService;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.kelco.kamenridercraft.client.gui.overlays.AbilityHudOverlay", remap = false)
public abstract class AbilityHudOverlayV3Mixin {

    /**
     * With require = 0 the game still loads if the target method is absent; remap = false because
     * the target is a mod class.
     */
    @Inject(method = "shouldShowIcons",
            at = @At("RETURN"), cancellable = true, require = 0)
    private static void gh$showV3Mask(Player player, CallbackInfoReturnable<Boolean> cir) {
        try {
            // Only ever turns a false into true; an existing true is left alone.
            if (Boolean.TRUE.equals(cir.getReturnValue())) return;
            if (player == null) return;
            // Compares item identity against the item TojimaMaskService resolves for MaskKind.V3.
            if (player.getItemBySlot(EquipmentSlot.HEAD).getItem() == TojimaMaskService.maskItem(TojimaMaskService.MaskKind.V3)) {
                cir.setReturnValue(true);
            }
        } catch (Throwable ignored) {
            // 出错时保持原 HUD 行为
        }
    }
}
