package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Gates the passive punch for a player: it is unlocked for
 * {@link #UNLOCK_TICKS} after a skill attempt either consumed KRC energy
 * (meter drop) or put the skill on cooldown.
 */
public final class PunchPassiveGate {
    /** ~10 seconds. */
    public static final int UNLOCK_TICKS = 200;

    /**
     * Stores the expiry game time per player UUID. Each unlock overwrites it, so windows restart
     * rather than stack.
     */
    private static final Map<UUID, Long> UNLOCK_UNTIL = new ConcurrentHashMap<>();

    private PunchPassiveGate() {
    }

    /** Snapshot the player's KRC energy meter; -1 if unavailable. */
    public static double meterOf(ServerPlayer player) {
        try {
            if (player == null) {
                return -1.0D;
            }
            return KrcCompat.getAbilityMeter(player);
        } catch (Throwable e) {
            return -1.0D;
        }
    }

    /** Snapshot the player's KRC skill cooldown; -1 if unavailable. */
    public static int cooldownOf(ServerPlayer player) {
        try {
            if (player == null) {
                return -1;
            }
            return KrcCompat.getAbilityCooldown(player);
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Compare the snapshots taken before a skill-cycle attempt against now and
     * unlock the passive if energy was consumed or the skill put on cooldown.
     * Negative (unknown) meter snapshots never count as energy spent.
     */
    public static void afterSkillAttempt(ServerPlayer player, double meterBefore, int cooldownBefore) {
        if (player == null) {
            return;
        }
        try {
            double meterAfter = meterOf(player);
            int cooldownAfter = cooldownOf(player);
            // A drop of 0.01 or less is ignored. For example, 50.0 to 49.995 does not count, while
            // 50.0 to 49.0 does.
            boolean meterSpent = meterBefore >= 0D && meterAfter >= 0D
                && (meterBefore - meterAfter) > 0.01D;
            // An unknown before value (-1) counts as off cooldown, so any positive after value
            // unlocks.
            boolean cooldownStarted = cooldownBefore <= 0 && cooldownAfter > 0;
            if (meterSpent || cooldownStarted) {
                // When both conditions hold, the logged reason is "meter".
                unlock(player, meterSpent ? "meter" : "cooldown");
            }
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.warn("PunchPassive: afterSkillAttempt failed: {}", e.toString());
        }
    }

    private static void unlock(ServerPlayer player, String reason) {
        // An unlock at game time 1000 keeps the passive open through 1199 and closes it at 1200.
        UNLOCK_UNTIL.put(player.getUUID(), player.level().getGameTime() + UNLOCK_TICKS);
        GenericHenshinMod.LOGGER.info("PunchPassive: unlocked for {} ({}t, via {})",
            player.getName().getString(), UNLOCK_TICKS, reason);
    }

    /** True while a passive unlock window is active (and self-prunes on expiry). */
    public static boolean isUnlocked(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        UUID id = player.getUUID();
        Long until = UNLOCK_UNTIL.get(id);
        if (until == null) {
            return false;
        }
        // Expired entries are removed only here or by clear.
        if (player.level().getGameTime() >= until) {
            UNLOCK_UNTIL.remove(id);
            return false;
        }
        return true;
    }

    public static void clear(UUID id) {
        if (id != null) {
            UNLOCK_UNTIL.remove(id);
        }
    }
}
