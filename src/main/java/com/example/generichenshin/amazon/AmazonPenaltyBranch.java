package com.example.generichenshin.amazon;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Amazon 的第一次吃瘪：不解除变身，盔甲锁在身上（origin lock），时长由 PenaltyService 给出。
 * 每条命只有一次；死亡时 clearLock 重置。
 */
public final class AmazonPenaltyBranch {
    // 0 = 本次吃瘪已由本分支接手、尚未上锁；>0 = 锁结束时间（ms）
    private static final Map<UUID, Long> LOCK_UNTIL = new ConcurrentHashMap<>();

    private AmazonPenaltyBranch() {}

    public static boolean handleFirstDefeat(ServerPlayer player) {
        String name = KrcCompat.getRiderName(player.getItemBySlot(EquipmentSlot.FEET).getItem());
        return name != null && name.toLowerCase().contains("amazon")
                && LOCK_UNTIL.putIfAbsent(player.getUUID(), 0L) == null;
    }

    /** Only locks a player this branch has just taken. */
    public static void applyOriginLock(ServerPlayer player, long durationMs) {
        if (LOCK_UNTIL.replace(player.getUUID(), 0L, System.currentTimeMillis() + durationMs)) {
            GenericHenshinMod.LOGGER.info("[GH] Amazon first defeat: armor locked {} ms for {}", durationMs, player.getName().getString());
        }
    }

    public static boolean isInOriginLock(ServerPlayer player) {
        Long until = LOCK_UNTIL.get(player.getUUID());
        return until != null && until > System.currentTimeMillis();
    }

    public static void clearLock(ServerPlayer player) {
        LOCK_UNTIL.remove(player.getUUID());
    }
}
