// Stand-in for NeoForge's PacketDistributor: sends to the one client (when its player is a target)
// or to the server, through standin.Net.
package net.neoforged.neoforge.network;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import standin.Net;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        Net.toServer(payload);
        for (CustomPacketPayload p : more) Net.toServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        // Payloads for a player that Net does not report as connected are dropped. NeoForge writes
        // to every ServerPlayer's own connection.
        if (Net.isConnected(player)) {
            Net.toClient(payload);
            for (CustomPacketPayload p : more) Net.toClient(p);
        }
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : level.players()) sendToPlayer(p, payload, more);
    }

    /** Every player in the entity's level tracks it (the host has no view distance). */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        if (entity.level() instanceof ServerLevel sl) {
            for (ServerPlayer p : sl.players()) if (p != entity) sendToPlayer(p, payload, more);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        sendToPlayersTrackingEntity(entity, payload, more);
        if (entity instanceof ServerPlayer p) sendToPlayer(p, payload, more);
    }

    /** The host's own particle packet (the game's level-particles packet). */
    public static void sendParticlesToClients(ServerLevel level, ParticleOptions options, double x, double y, double z, int count,
                                              double dx, double dy, double dz, double speed) {
        for (ServerPlayer p : level.players()) {
            if (Net.isConnected(p)) Net.particlesToClient(options, x, y, z, count, dx, dy, dz, speed);
        }
    }
}
