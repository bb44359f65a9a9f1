/*
 * Keeps the client's copy of the switchable form ids and the current form id, replacing both on
 * the main thread whenever a FormListSyncPacket arrives.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.network.FormListSyncPacket;

import java.util.List;

import javax.annotation.Nullable;

import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 客户端保存的可切换形态列表与当前形态（服务端同步）。 */
public final class FormListSyncClient {
    /**
     * Empty until the first sync arrives, so callers never get null here.
     */
    private static List<String> forms = List.of();
    @Nullable private static String currentFormId;

    private FormListSyncClient() {}

    public static void handle(FormListSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Copies the list so that later changes to the packet's list cannot reach readers of
            // forms().
            forms = List.copyOf(packet.forms());
            currentFormId = packet.currentFormId();
        });
    }

    public static List<String> forms() { return forms; }

    @Nullable public static String currentFormId() { return currentFormId; }
}
