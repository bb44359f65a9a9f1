/*
 * Static facade over a single RiderHenshinController that matches only the rider name "blade",
 * with its second flag true. This is the only controller shown that also forwards restoreMainHand,
 * which gives back the main hand after the temporary form item display.
 */
package com.example.generichenshin.blade;

import com.example.generichenshin.service.RiderHenshinController;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** 剣の変身動画（riders.blade）；変身中はベルトの基本フォーム道具を主手に仮表示。 */
public final class BladeHenshinController {

    private static final RiderHenshinController C = new RiderHenshinController("blade"::equals, true);

    private BladeHenshinController() {}

    public static void tick(ServerPlayer player) { C.tick(player); }

    public static boolean tryHenshin(ServerPlayer player, boolean initial) { return C.tryHenshin(player, initial); }

    public static boolean isActive(UUID id) { return C.isActive(id); }

    public static void clear(UUID id) { C.clear(id); }

    public static void restoreMainHand(ServerPlayer player) { C.restoreMainHand(player); }
}
