/*
 * Client handler that passes the Amazon kick lock's tick count into KuugaKickLockClient.lock on
 * the main thread, so both kicks drive the same lock.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.network.AmazonKickLockPayload;

import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Amazon 踢击期间的移动输入锁定（与 Kuuga 踢击共用 KuugaKickLockClient 的锁）。 */
public final class AmazonKickLockClient {

    private AmazonKickLockClient() {}

    public static void handle(AmazonKickLockPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> KuugaKickLockClient.lock(payload.ticks()));
    }
}
