/*
 * Tracks, per player UUID, whether this rider's one-time first-defeat branch has been claimed and
 * until when the armor stays locked. Callers run handleFirstDefeat first to claim the defeat, then
 * applyLock to turn the claim into an end time. isInLock is polled afterwards, and clearLock is
 * called on death so the branch can fire again in the next life.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * 骑士第一次吃瘪的共通实现（KuugaPenaltyBranch / AmazonPenaltyBranch 各持一个实例）：
 * 不解除变身，盔甲锁在身上，时长由 PenaltyService 给出。每条命只有一次；死亡时 clearLock 重置。
 */
public final class FirstDefeatLock {
    private final String rider;
    private final String label;
    // 0 = 本次吃瘪已由本分支接手、尚未上锁；>0 = 锁结束时间（ms）
    private final Map<UUID, Long> lockUntil = new ConcurrentHashMap<>();

    public FirstDefeatLock(String rider, String label) {
        this.rider = rider;
        this.label = label;
    }

    public boolean handleFirstDefeat(ServerPlayer player) {
        // putIfAbsent makes the claim atomic. Only the first call in a life returns true, and
        // later calls find the existing 0 or end time and get false until clearLock removes the
        // entry.
        return RiderKick.isRider(player, rider) && lockUntil.putIfAbsent(player.getUUID(), 0L) == null;
    }

    /** Only locks a player this branch has just taken. */
    public void applyLock(ServerPlayer player, long durationMs) {
        // replace(key, 0L, …) succeeds only while the entry still holds the unclaimed 0 marker. A
        // repeat call, or a call without a prior claim, leaves the entry as it is. With durationMs
        // 5000 it stores the current time + 5000.
        if (lockUntil.replace(player.getUUID(), 0L, System.currentTimeMillis() + durationMs)) {
            GenericHenshinMod.LOGGER.info("[GH] {} first defeat: armor locked {} ms for {}", label, durationMs, player.getName().getString());
        }
    }

    public boolean isInLock(ServerPlayer player) {
        Long until = lockUntil.get(player.getUUID());
        // A claimed but not yet locked entry (0) and an expired end time both count as not locked.
        return until != null && until > System.currentTimeMillis();
    }

    public void clearLock(ServerPlayer player) {
        lockUntil.remove(player.getUUID());
    }
}
