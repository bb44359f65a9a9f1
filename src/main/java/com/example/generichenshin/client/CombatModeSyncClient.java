/*
 * Applies the server's combat-mode sync on the client by passing the packet's enabled flag to
 * ClientMightyCombat inside enqueueWork, so the change runs on the client main thread.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.network.CombatModeSyncPacket;

import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class CombatModeSyncClient {
    private CombatModeSyncClient() {}

    public static void handle(CombatModeSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientMightyCombat.setCombatEnabledLocal(packet.enabled()));
    }
}
