/*
 * Keeps per-mob combat state keyed by UUID, driven by onMobHit. Each hit may open a speed window,
 * then extends or resets a combo count, and every Nth hit of a combo becomes a heavy hit that can
 * daze a player and spawns a hit effect. isSpeeding, attackCooldownTicks and animCooldownTicks
 * read the same state without changing it, comparing the mob's own tickCount against the stored
 * window end. Entries are removed by clear, or by pruning idle entries once the map exceeds
 * MAX_STATES.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.vfx.GhVfxManager;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.Tags;

/**
 * Per-mob combat state for rider-armor mobs: counts hit combos, runs speed
 * windows with cooldowns, and turns every Nth hit into a heavy hit that may
 * daze a player target.
 */
public final class MobCombatService {
    /**
     * A gap between hits, measured in the mob's tickCount, that is larger than this restarts the
     * combo: a gap of 61 resets it and a gap of 60 keeps it.
     */
    private static final int COMBO_WINDOW_TICKS = 60;
    private static final int SPEED_ATTACK_COOLDOWN_TICKS = 10;
    private static final int BASE_ANIM_COOLDOWN_TICKS = 12;
    private static final int SPEED_ANIM_COOLDOWN_TICKS = 6;
    /**
     * Pruning is checked only after a heavy hit, and only when the map holds more than this many
     * entries.
     */
    private static final int MAX_STATES = 512;
    private static final int STALE_TICKS = 200;
    /**
     * After this many consecutive non-dazing heavy hits on players, a non-boss mob's next heavy
     * hit on a player dazes it without rolling.
     */
    private static final int DAZE_PITY_MISSES = 8;

    private static final Map<UUID, MobCombatState> STATES = new ConcurrentHashMap<>();

    private MobCombatService() {
    }

    /**
     * The int tick fields use the mob's own tickCount, which differs between mobs, so they are
     * compared only with that mob's ticks; Integer.MIN_VALUE means the value has never been set.
     */
    private static final class MobCombatState {
        int hits;
        int lastHitTick = Integer.MIN_VALUE;
        /** Level game time of the last hit: one clock for all mobs, which pruning compares. */
        long lastHitTime;
        int speedUntil = Integer.MIN_VALUE;
        int speedCooldownUntil = Integer.MIN_VALUE;
        int dazeMissStreak;
    }

    public static int attackCooldownTicks(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }
        MobCombatState s = STATES.get(entity.getUUID());
        if (s == null) {
            return 0;
        }
        // Returns 10 during a speed window and 0 otherwise, including for a mob with no state.
        return entity.tickCount < s.speedUntil ? SPEED_ATTACK_COOLDOWN_TICKS : 0;
    }

    public static boolean isSpeeding(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        MobCombatState s = STATES.get(entity.getUUID());
        // Expiry is judged directly from tickCount, so a window ends on time even though
        // updateSpeed only clears speedUntil on a later hit.
        return s != null && entity.tickCount < s.speedUntil;
    }

    public static int animCooldownTicks(LivingEntity entity) {
        return isSpeeding(entity) ? SPEED_ANIM_COOLDOWN_TICKS : BASE_ANIM_COOLDOWN_TICKS;
    }

    public static void onMobHit(Mob mob, Entity target) {
        if (mob == null || target == null) {
            return;
        }
        if (mob.level().isClientSide() || !HenshinConfig.isMobCombatEnabled()) {
            return;
        }
        try {
            int now = mob.tickCount;
            MobCombatState s = STATES.computeIfAbsent(mob.getUUID(), k -> new MobCombatState());
            // The speed update runs before the combo update, so the hit that opens a window is
            // already inside it when heavyHit logs the speed flag.
            updateSpeed(mob, s, now);
            // On a mob's first hit, lastHitTick is Integer.MIN_VALUE and the subtraction wraps to
            // a negative number, so no reset happens; hits is still zero at that point anyway.
            if (now - s.lastHitTick > COMBO_WINDOW_TICKS) {
                s.hits = 0;
            }
            s.lastHitTick = now;
            s.lastHitTime = mob.level().getGameTime();
            s.hits++;

            // Config values below 1 become 1, which makes every hit heavy; with a value of 3, hits
            // 3, 6 and 9 of a combo are heavy.
            int heavyEvery = Math.max(1, HenshinConfig.getMobCombatHeavyEvery());
            if (s.hits % heavyEvery != 0) {
                return;
            }
            heavyHit(mob, target, s);
            // The pruning pass never removes the hitting mob's own entry, because its lastHitTime
            // was just set to the current game time.
            if (STATES.size() > MAX_STATES) {
                prune(mob.level().getGameTime());
            }
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.warn("MobCombat: onMobHit failed: {}", e.toString());
        }
    }

    private static void updateSpeed(Mob mob, MobCombatState s, int now) {
        int activeTicks = HenshinConfig.getMobCombatSpeedActiveTicks();
        int cooldownTicks = HenshinConfig.getMobCombatSpeedCooldownTicks();
        // Closes an expired window lazily, on the first hit after it ends.
        if (s.speedUntil != Integer.MIN_VALUE && now >= s.speedUntil) {
            s.speedUntil = Integer.MIN_VALUE;
            GenericHenshinMod.LOGGER.info("MobCombat: speed-off mob={} cooldownUntil={}",
                mob.getName().getString(), s.speedCooldownUntil);
        }
        if (s.speedUntil != Integer.MIN_VALUE) {
            return;
        }
        // For example, with 40 active ticks and a 100-tick cooldown, a window opened at tick 500
        // gives speedUntil 540 and speedCooldownUntil 640; a hit at 550 closes the window, and the
        // next window opens on the first hit at tick 640 or later.
        if (now < s.speedCooldownUntil) {
            return;
        }
        s.speedUntil = now + activeTicks;
        s.speedCooldownUntil = s.speedUntil + cooldownTicks;
        GenericHenshinMod.LOGGER.info("MobCombat: speed-on mob={} ticks={} cooldownUntil={}",
            mob.getName().getString(), activeTicks, s.speedCooldownUntil);
    }

    // Rolls a daze on player targets (with a pity guarantee for non-bosses
    // after repeated misses) and spawns the hit effect.
    private static void heavyHit(Mob mob, Entity target, MobCombatState s) {
        boolean boss = mob.getType().is(Tags.EntityTypes.BOSSES);
        boolean dazed = false;
        boolean pitied = false;
        if (target instanceof Player player) {
            double chance = boss ? HenshinConfig.getMobCombatBossDazeChance()
                : HenshinConfig.getMobCombatDazeChance();
            // Bosses never use or change the miss streak; they only roll their own chance.
            boolean pity = !boss && s.dazeMissStreak >= DAZE_PITY_MISSES;
            pitied = pity;
            // When pity applies, the random roll is skipped; a chance of zero or less never dazes
            // without pity.
            boolean roll = !pity && chance > 0.0 && mob.getRandom().nextDouble() < chance;
            if (pity || roll) {
                DazeControl.apply(player, mob.getLookAngle(), -1);
                dazed = true;
                if (!boss) s.dazeMissStreak = 0;
            } else if (!boss) {
                s.dazeMissStreak++;
            }
        }
        // Hit effect on the struck target.
        if (target instanceof LivingEntity struck && mob.level() instanceof ServerLevel sl) {
            GhVfxManager.spawnHit(sl, struck);
        }
        GenericHenshinMod.LOGGER.info(
            "MobCombat: heavy mob={} hits={} target={} boss={} daze={} pity={} streak={} speed={}",
            mob.getName().getString(),
            s.hits,
            target.getName().getString(),
            boss,
            dazed,
            pitied,
            s.dazeMissStreak,
            mob.tickCount < s.speedUntil);
    }

    /**
     * Compares level game time, which is one clock for all mobs, against each entry's lastHitTime
     * and removes entries whose last hit was more than 200 ticks ago.
     */
    private static void prune(long now) {
        Iterator<Map.Entry<UUID, MobCombatState>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue().lastHitTime > STALE_TICKS) {
                it.remove();
            }
        }
    }

    /**
     * A null id is ignored, because ConcurrentHashMap does not accept null keys.
     */
    public static void clear(UUID entityId) {
        if (entityId != null) {
            STATES.remove(entityId);
        }
    }
}
