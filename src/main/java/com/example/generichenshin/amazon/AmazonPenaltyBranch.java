/*
 * Static facade over a single FirstDefeatLock keyed "amazon" and labelled "Amazon"; every method
 * forwards to that shared instance, and applyOriginLock takes its duration in milliseconds.
 */
package com.example.generichenshin.amazon;

import com.example.generichenshin.service.FirstDefeatLock;

import net.minecraft.server.level.ServerPlayer;

/** Amazon 的第一次吃瘪：不解除变身，盔甲锁在身上（origin lock）。 */
public final class AmazonPenaltyBranch {
    private static final FirstDefeatLock LOCK = new FirstDefeatLock("amazon", "Amazon");

    private AmazonPenaltyBranch() {}

    public static boolean handleFirstDefeat(ServerPlayer player) { return LOCK.handleFirstDefeat(player); }

    public static void applyOriginLock(ServerPlayer player, long durationMs) { LOCK.applyLock(player, durationMs); }

    public static boolean isInOriginLock(ServerPlayer player) { return LOCK.isInLock(player); }

    public static void clearLock(ServerPlayer player) { LOCK.clearLock(player); }
}
