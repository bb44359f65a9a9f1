/*
 * Freezes the local player's movement input for a number of input updates set by the server. While
 * the lock runs, key presses cannot override movement that the server applies. handle sets the
 * counter on the main thread, and onMovementInput spends it.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.network.KuugaKickLockPayload;

import net.minecraft.client.player.Input;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 骑士踢期间锁定本地玩家的移动输入，让服务端设定的起跳 / 俯冲不被按键打断（Amazon 踢击共用）。 */
public final class KuugaKickLockClient {

    /** 剩余锁定 tick（每次输入更新减一），0 = 未锁定 */
    private static int lockTicks;

    private KuugaKickLockClient() {}

    public static void handle(KuugaKickLockPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> lock(payload.ticks()));
    }

    static void lock(int ticks) {
        // Negative tick counts clamp to 0, which means no lock. A new payload replaces any
        // remaining count instead of adding to it.
        lockTicks = Math.max(0, ticks);
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (lockTicks <= 0) return;
        // Counts input updates, not server ticks, so a lock of 5 clears the input on the next five
        // updates.
        lockTicks--;
        Input in = event.getInput();
        // Zeroes both the movement impulses and the key flags, so forward motion, strafing,
        // jumping and sneaking are all cancelled for this update.
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        in.up = in.down = in.left = in.right = in.jumping = in.shiftKeyDown = false;
    }
}
