/*
 * Static facade over one RiderHenshinController that matches the rider id "zi_o". Every method
 * forwards to that shared instance, so all callers share its state.
 */
package com.example.generichenshin.zio;

import com.example.generichenshin.service.RiderHenshinController;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** ジオウ（オーマ含む）の変身動画（riders.zi_o）。 */
public final class ZioHenshinController {

    private static final RiderHenshinController C = new RiderHenshinController("zi_o"::equals, false);

    private ZioHenshinController() {}

    public static void tick(ServerPlayer player) { C.tick(player); }

    public static boolean tryHenshin(ServerPlayer player, boolean initial) { return C.tryHenshin(player, initial); }

    public static boolean isActive(UUID id) { return C.isActive(id); }

    public static void clear(UUID id) { C.clear(id); }
}
