/*
 * Kuuga's first-defeat penalty, forwarding every call to one FirstDefeatLock built for "kuuga",
 * which holds the per-player lock state.
 */
package com.example.generichenshin.kuuga;

import com.example.generichenshin.service.FirstDefeatLock;

import net.minecraft.server.level.ServerPlayer;

/** Kuuga 的第一次吃瘪：不解除变身，盔甲锁在身上（growing lock）。 */
public final class KuugaPenaltyBranch {
    private static final FirstDefeatLock LOCK = new FirstDefeatLock("kuuga", "Kuuga");

    private KuugaPenaltyBranch() {}

    /**
     * Returns whatever FirstDefeatLock decides for this player's defeat.
     */
    public static boolean handleFirstDefeat(ServerPlayer player) { return LOCK.handleFirstDefeat(player); }

    /**
     * durationMs is a duration in milliseconds, passed through unchanged.
     */
    public static void applyGrowingLock(ServerPlayer player, long durationMs) { LOCK.applyLock(player, durationMs); }

    public static boolean isInGrowingLock(ServerPlayer player) { return LOCK.isInLock(player); }

    public static void clearLock(ServerPlayer player) { LOCK.clearLock(player); }
}
