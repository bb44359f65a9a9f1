/*
 * A static facade over one shared RiderHenshinController for the id "ryuki", built with the flag
 * false; every method forwards to that instance, which holds each player's state.
 */
package com.example.generichenshin.ryuki;

import com.example.generichenshin.service.RiderHenshinController;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** 龍騎の変身動画（riders.ryuki、既定はオフ）。 */
public final class RyukiHenshinController {

    /**
     * Accepts only the exact id "ryuki"; false means no restoreMainHand method here.
     */
    private static final RiderHenshinController C = new RiderHenshinController("ryuki"::equals, false);

    private RyukiHenshinController() {}

    public static void tick(ServerPlayer player) { C.tick(player); }

    public static boolean tryHenshin(ServerPlayer player, boolean initial) { return C.tryHenshin(player, initial); }

    public static boolean isActive(UUID id) { return C.isActive(id); }

    public static void clear(UUID id) { C.clear(id); }
}
