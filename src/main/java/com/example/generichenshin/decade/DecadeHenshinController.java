/*
 * Gives Decade a henshin sequence through a shared RiderHenshinController, with every static
 * method forwarding to one instance.
 */
package com.example.generichenshin.decade;

import com.example.generichenshin.service.RiderHenshinController;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** ディケイドの変身動画（riders.decade）；変身中はベルトの基本フォーム道具を主手に仮表示。 */
public final class DecadeHenshinController {

    /**
     * Only the exact lowercase key "decade" matches.
     */
    private static final RiderHenshinController C = new RiderHenshinController("decade"::equals, true);

    private DecadeHenshinController() {}

    public static void tick(ServerPlayer player) { C.tick(player); }

    public static boolean tryHenshin(ServerPlayer player, boolean initial) { return C.tryHenshin(player, initial); }

    public static boolean isActive(UUID id) { return C.isActive(id); }

    public static void clear(UUID id) { C.clear(id); }

    public static void restoreMainHand(ServerPlayer player) { C.restoreMainHand(player); }
}
