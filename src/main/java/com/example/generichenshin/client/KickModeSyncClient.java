/*
 * Applies the server's kick-mode sync on the client by passing the packet's kickMode to
 * ClientGameEvents on the main thread.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.network.KickModeSyncPacket;

import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class KickModeSyncClient {
    private KickModeSyncClient() {}

    public static void handle(KickModeSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientGameEvents.setKickModeLocal(packet.kickMode()));
    }
}
