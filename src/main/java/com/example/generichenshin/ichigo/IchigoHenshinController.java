/*
 * A static facade over one shared RiderHenshinController matched to the rider id "ichigo", with
 * its boolean flag false; every method forwards to that instance, which holds all per-player
 * state.
 */
package com.example.generichenshin.ichigo;

import com.example.generichenshin.service.RiderHenshinController;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** 1号の変身動画（riders.ichigo）。 */
public final class IchigoHenshinController {

    /**
     * The method reference accepts only the exact lowercase id "ichigo".
     */
    private static final RiderHenshinController C = new RiderHenshinController("ichigo"::equals, false);

    private IchigoHenshinController() {}

    public static void tick(ServerPlayer player) { C.tick(player); }

    public static boolean tryHenshin(ServerPlayer player, boolean initial) { return C.tryHenshin(player, initial); }

    public static boolean isActive(UUID id) { return C.isActive(id); }

    public static void clear(UUID id) { C.clear(id); }
}
