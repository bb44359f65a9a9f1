/*
 * A static facade over one shared RiderHenshinController for the id "kuuga", built with the flag
 * false; tick, tryHenshin, isActive and clear forward to that instance, which holds every player's
 * state.
 */
package com.example.generichenshin.kuuga;

import com.example.generichenshin.service.RiderHenshinController;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** クウガの変身動画（riders.kuuga）。 */
public final class KuugaHenshinController {

    /**
     * The flag is false here, so this facade offers no restoreMainHand.
     */
    private static final RiderHenshinController C = new RiderHenshinController("kuuga"::equals, false);

    private KuugaHenshinController() {}

    public static void tick(ServerPlayer player) { C.tick(player); }

    public static boolean tryHenshin(ServerPlayer player, boolean initial) { return C.tryHenshin(player, initial); }

    public static boolean isActive(UUID id) { return C.isActive(id); }

    public static void clear(UUID id) { C.clear(id); }
}
