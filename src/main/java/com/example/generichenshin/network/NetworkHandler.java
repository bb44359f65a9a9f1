/*
 * Registers every custom payload of the generic_henshin channel in one call and pairs each payload
 * type with its codec and handler. Eleven payloads go server to client, and each is handed to a
 * client-side handler class. Six go client to server, and all of these end in
 * ServerPayloadHandler. The method does nothing until it is handed the
 * RegisterPayloadHandlersEvent, so a payload left out here cannot be sent or received.
 */
package com.example.generichenshin.network;

import com.example.generichenshin.client.AmazonKickLockClient;
import com.example.generichenshin.client.AmazonShockwaveClient;
import com.example.generichenshin.client.CombatModeSyncClient;
import com.example.generichenshin.client.FormListSyncClient;
import com.example.generichenshin.client.FormSwitchResultClient;
import com.example.generichenshin.client.KickModeSyncClient;
import com.example.generichenshin.client.KuugaKickLockClient;
import com.example.generichenshin.client.KuugaStabPoseClient;
import com.example.generichenshin.client.MobSkillAnimationClient;
import com.example.generichenshin.client.PlayerAnimationClient;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NetworkHandler {
    /**
     * Only holds static registration, so it is never instantiated.
     */
    private NetworkHandler() {}

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The namespace and version string apply to every payload below. A peer that registers a
        // different version for this namespace will not negotiate the channel, so this string must
        // change whenever a codec layout changes.
        PayloadRegistrar registrar = event.registrar("generic_henshin").versioned("1");

        // Each registration needs the payload's TYPE id and STREAM_CODEC to match. The lambda only
        // forwards the decoded payload and context to the handler class.
        registrar.playToClient(MobSkillAnimationPacket.TYPE, MobSkillAnimationPacket.STREAM_CODEC,
                (payload, context) -> MobSkillAnimationClient.handle(payload, context));
        registrar.playToClient(PlayerAnimationPacket.TYPE, PlayerAnimationPacket.STREAM_CODEC,
                (payload, context) -> PlayerAnimationClient.handle(payload, context));
        // The start and stop animation payloads go to the same client class through two different
        // entry points.
        registrar.playToClient(StopPlayerAnimationPacket.TYPE, StopPlayerAnimationPacket.STREAM_CODEC,
                (payload, context) -> PlayerAnimationClient.handleStop(payload, context));
        registrar.playToClient(FormListSyncPacket.TYPE, FormListSyncPacket.STREAM_CODEC,
                (payload, context) -> FormListSyncClient.handle(payload, context));
        registrar.playToClient(KickModeSyncPacket.TYPE, KickModeSyncPacket.STREAM_CODEC,
                (payload, context) -> KickModeSyncClient.handle(payload, context));
        registrar.playToClient(CombatModeSyncPacket.TYPE, CombatModeSyncPacket.STREAM_CODEC,
                (payload, context) -> CombatModeSyncClient.handle(payload, context));
        registrar.playToClient(FormSwitchResultPacket.TYPE, FormSwitchResultPacket.STREAM_CODEC,
                (payload, context) -> FormSwitchResultClient.handle(payload, context));
        registrar.playToClient(AmazonShockwavePayload.TYPE, AmazonShockwavePayload.STREAM_CODEC,
                (payload, context) -> AmazonShockwaveClient.handle(payload, context));
        registrar.playToClient(AmazonKickLockPayload.TYPE, AmazonKickLockPayload.STREAM_CODEC,
                (payload, context) -> AmazonKickLockClient.handle(payload, context));
        registrar.playToClient(KuugaKickLockPayload.TYPE, KuugaKickLockPayload.STREAM_CODEC,
                (payload, context) -> KuugaKickLockClient.handle(payload, context));
        registrar.playToClient(KuugaStabPosePacket.TYPE, KuugaStabPosePacket.STREAM_CODEC,
                (payload, context) -> KuugaStabPoseClient.handle(payload, context));

        // Server-bound payloads start here. Each handler receives the context, checks the sender
        // and runs on the server.
        registrar.playToServer(FormSwitchRequestPacket.TYPE, FormSwitchRequestPacket.STREAM_CODEC,
                (payload, context) -> ServerPayloadHandler.handleFormSwitch(payload, context));
        registrar.playToServer(FormDeleteRequestPacket.TYPE, FormDeleteRequestPacket.STREAM_CODEC,
                (payload, context) -> ServerPayloadHandler.handleFormDelete(payload, context));
        registrar.playToServer(ActionRequestPacket.TYPE, ActionRequestPacket.STREAM_CODEC,
                (payload, context) -> ServerPayloadHandler.handleAction(payload, context));
        registrar.playToServer(FaizEmptySlashPacket.TYPE, FaizEmptySlashPacket.STREAM_CODEC,
                (payload, context) -> ServerPayloadHandler.handleEmptySlash(payload, context));
        registrar.playToServer(BladeEmptySlashPacket.TYPE, BladeEmptySlashPacket.STREAM_CODEC,
                (payload, context) -> ServerPayloadHandler.handleBladeEmptySlash(payload, context));
        // This is the last server-bound registration. Adding another client-to-server packet needs
        // a matching method in ServerPayloadHandler.
        registrar.playToServer(AgitoEmptySlashPacket.TYPE, AgitoEmptySlashPacket.STREAM_CODEC,
                (payload, context) -> ServerPayloadHandler.handleAgitoEmptySlash(payload, context));
    }
}
