/*
 * Static facade over a single RiderHenshinController that matches only the rider name "black_sun"
 * exactly, with its second flag false; all methods forward to that shared instance.
 */
package com.example.generichenshin.blacksun;

import com.example.generichenshin.service.RiderHenshinController;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** BLACK SUN / SHADOWMOON の変身動画（riders.black_sun）。 */
public final class BlackSunHenshinController {

    private static final RiderHenshinController C = new RiderHenshinController("black_sun"::equals, false);

    private BlackSunHenshinController() {}

    public static void tick(ServerPlayer player) { C.tick(player); }

    public static boolean tryHenshin(ServerPlayer player, boolean initial) { return C.tryHenshin(player, initial); }

    public static boolean isActive(UUID id) { return C.isActive(id); }

    public static void clear(UUID id) { C.clear(id); }
}
