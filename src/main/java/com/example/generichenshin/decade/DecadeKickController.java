/*
 * Decade's rider kick: one shared RiderKick instance is started by press and then advanced by tick
 * and cleared for each player.
 */
package com.example.generichenshin.decade;

import com.example.generichenshin.service.RiderKick;
import com.example.generichenshin.service.ZioTimeStopService;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;

/** ディケイドのライダーキック（踢键，Decade 腰带变身中）。 */
public final class DecadeKickController {

    private static final RiderKick KICK = new RiderKick("Decade", 22.0F, ParticleTypes.END_ROD, null, null);

    private DecadeKickController() {}

    public static boolean start(ServerPlayer player) {
        // press receives whether the feet slot holds a Decade belt.
        return KICK.press(player, ZioTimeStopService.isDecadeBelt(player.getItemBySlot(EquipmentSlot.FEET)));
    }

    public static void tick(ServerPlayer player) { KICK.tick(player); }

    public static void clear(UUID id) { KICK.clear(id); }
}
