/*
 * Handles the punch and kick keys once no special skill has taken them, and flips the per-player
 * kick mode. attack checks in order: transformation, the penalty equipment lock, the KRC ability
 * cooldown, and then the ability-meter energy. Only after all of these pass does it mark the used
 * ability and run KRC's generic punch or kick. Each method returns a message to show, or null when
 * there is nothing to report.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.KickModeSyncPacket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/** 踢击模式切换与变身后的普通 KRC 拳/踢。 */
public final class KickService {
    /** 骑士怪物类判定缓存；LittleJoys 通过反射追加类（值 true）。 */
    public static final Map<Class<?>, Boolean> RIDER_MOB_CLASS_CACHE = new ConcurrentHashMap<>();
    /**
     * Meter energy spent per action: 100 for a punch, 150 for a kick.
     */
    private static final double PUNCH_COST = 100.0;
    private static final double KICK_COST = 150.0;

    private KickService() {}

    public static Component toggleKickMode(ServerPlayer player) {
        // Reads the stored flag, inverts it, saves it, and pushes the new value to that client.
        boolean on = !HenshinConfig.kickMode(player.getUUID());
        HenshinConfig.setKickMode(player.getUUID(), on);
        PacketDistributor.sendToPlayer(player, new KickModeSyncPacket(on));
        return Component.translatable(on ? "message.generic_henshin.kick_mode_on" : "message.generic_henshin.kick_mode_off");
    }

    public static Component doPunch(ServerPlayer player) {
        return attack(player, false);
    }

    public static Component doKick(ServerPlayer player) {
        return attack(player, true);
    }

    /** 骑士怪物判定：缓存优先，否则按类名判定后写入缓存。 */
    public static boolean isRiderMob(Entity entity) {
        // Caches one result per runtime class, so the name regex runs once per class. Entries
        // written here or added from outside are never evicted.
        return RIDER_MOB_CLASS_CACHE.computeIfAbsent(entity.getClass(),
                c -> MobSkillService.isRiderMobClassName(c.getSimpleName()));
    }

    private static Component attack(ServerPlayer player, boolean kick) {
        // Returns null, with no message, when KRC is unavailable or the player is not transformed.
        if (!KrcCompat.ensureInit() || !KrcCompat.isTransformed(player)) return null;
        if (PenaltyService.isEquipLocked(player)) return msg("penalty_equip_lock");
        if (KrcCompat.getAbilityCooldown(player) > 0) return msg("kick_cooldown");
        String action = kick ? "kick" : "punch";
        // When ensureAbilityMeter fails, consume is never called, so no energy is spent.
        if (!KrcCompat.ensureAbilityMeter(player)
                || !AbilityMeterService.consume(player, kick ? KICK_COST : PUNCH_COST, "KickService", action)) {
            return msg("energy_insufficient");
        }
        // USED_ABILITY 先写好，KRC 的通用拳/踢（及其 mixin）据此识别
        KrcCompat.setUsedAbility(player, "rider_" + action);
        // Runs only after the energy has been deducted and the used-ability name has been set.
        if (kick) KrcCompat.tickKick(player); else KrcCompat.tickPunch(player);
        return null;
    }

    /** 离开创造模式时清空 KRC 能力状态（使用中的能力、计时、冷却）。 */
    public static void resetPlayerAbility(ServerPlayer player) {
        // Clears the used ability, the ability timer and the cooldown together, so no
        // half-finished ability state is left behind.
        KrcCompat.clearUsedAbility(player);
        KrcCompat.setAbilityTick(player, 0);
        KrcCompat.setAbilityCooldown(player, 0);
    }

    private static Component msg(String key) {
        // Every message key gets the message.generic_henshin. prefix.
        return Component.translatable("message.generic_henshin." + key);
    }
}
