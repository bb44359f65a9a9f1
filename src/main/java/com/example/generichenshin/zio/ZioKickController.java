/*
 * Static facade over one shared RiderKick. start presses the kick and passes along whether
 * RiderKick.isRider accepts the player as "zi_o" or "ohma". tick and clear forward unchanged.
 */
package com.example.generichenshin.zio;

import com.example.generichenshin.service.RiderKick;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;

/** ジオウのライダーキック（踢键，Zi-O 系腰带变身中）。 */
public final class ZioKickController {

    private static final RiderKick KICK = new RiderKick("Zi-O", 22.0F, ParticleTypes.ELECTRIC_SPARK, null, null);

    private ZioKickController() {}

    public static boolean start(ServerPlayer player) {
        return KICK.press(player, RiderKick.isRider(player, "zi_o", "ohma"));
    }

    public static void tick(ServerPlayer player) { KICK.tick(player); }

    public static void clear(UUID id) { KICK.clear(id); }
}
