/*
 * Decides whether a player counts as being in the Kabuto-series Masked Form, using both the form
 * id string and the belt item in the feet slot.
 */
package com.example.generichenshin.kabuto;

import com.example.generichenshin.service.KabutoBulletService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;

/** Kabuto 系列的形态判定。 */
public final class KabutoForms {

    private KabutoForms() {}

    /** Kabuto 系列腰带处于 Masked Form（キャストオフ前，形态 id 含 "masked"）。 */
    public static boolean isMaskForm(ServerPlayer player, String formRegistryId) {
        // A null id short-circuits to false; the id is lowercased so any casing of "masked"
        // matches, and the belt is always read from the FEET slot.
        return formRegistryId != null && formRegistryId.toLowerCase().contains("masked")
                && KabutoBulletService.isKabutoSeriesBelt(player.getItemBySlot(EquipmentSlot.FEET));
    }
}
