/*
 * A thin wrapper over KrcCompat for reading the KRC USED_ABILITY value.
 */
package com.example.generichenshin.kabuto;

import com.example.generichenshin.compat.KrcCompat;

import net.minecraft.server.level.ServerPlayer;

/** Kabuto 技能用的 KRC 读取。 */
public final class KrcKabutoCompat {

    private KrcKabutoCompat() {}

    /** KRC USED_ABILITY 的当前值，读不到时为空串。 */
    public static String getUsedAbility(ServerPlayer player) {
        String used = KrcCompat.getUsedAbility(player);
        // A null from KrcCompat becomes "", so callers can use equals or contains without a null
        // check.
        return used == null ? "" : used;
    }
}
