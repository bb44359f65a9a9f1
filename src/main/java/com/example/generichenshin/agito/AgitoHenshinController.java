/*
 * Static facade over a single RiderHenshinController that matches the rider name "agito" exactly,
 * with its second flag false; every method forwards to that one shared instance, so all players'
 * state lives in it.
 */
package com.example.generichenshin.agito;

import com.example.generichenshin.service.RiderHenshinController;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** アギトの変身動画（riders.agito）。 */
public final class AgitoHenshinController {

    private static final RiderHenshinController C = new RiderHenshinController("agito"::equals, false);

    private AgitoHenshinController() {}

    public static void tick(ServerPlayer player) { C.tick(player); }

    public static boolean tryHenshin(ServerPlayer player, boolean initial) { return C.tryHenshin(player, initial); }

    public static boolean isActive(UUID id) { return C.isActive(id); }

    public static void clear(UUID id) { C.clear(id); }
}
