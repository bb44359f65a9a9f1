/*
 * Static facade over a single RiderHenshinController that matches only the rider name
 * "amazon_alpha" exactly, with its second flag false; all methods forward to that shared instance.
 */
package com.example.generichenshin.amazon;

import com.example.generichenshin.service.RiderHenshinController;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** アマゾンズ（名前に amazon を含む）の変身動画（riders.amazon_alpha）。 */
public final class AmazonHenshinController {

    private static final RiderHenshinController C = new RiderHenshinController("amazon_alpha"::equals, false);

    private AmazonHenshinController() {}

    public static void tick(ServerPlayer player) { C.tick(player); }

    public static boolean tryHenshin(ServerPlayer player, boolean initial) { return C.tryHenshin(player, initial); }

    public static boolean isActive(UUID id) { return C.isActive(id); }

    public static void clear(UUID id) { C.clear(id); }
}
