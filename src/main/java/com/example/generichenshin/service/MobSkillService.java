/*
 * Gives rider-like mobs a scripted leap attack, driven by the entity tick event on the server
 * side. A mob that is idle and on the ground is checked only every configured interval. If it has
 * a live target within range, it is given a State holding the target and a windup deadline. From
 * then on, step runs every tick: the mob stops and faces the target, leaps once the windup ends,
 * and strikes when it lands, gets close or times out. Per-skill cooldowns are kept in the same
 * State. Fall damage is cancelled during the protection window, and the State is dropped when the
 * entity leaves the level.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * 怪物骑士技能：KRC 骑士怪（或穿整套 KRC 盔甲的怪物）靠近目标时前摇、起跳，
 * 落地/贴身时打出 KRC 通用骑士拳或骑士踢。目标血量低于阈值且在踢距内用踢，否则在拳距内用拳。
 */
public final class MobSkillService {
    // 小写类名含其一即视为骑士怪
    private static final Pattern RIDER_NAMES = Pattern.compile(
            "rider|kuuga|agito|ryuki|faiz|kaixa|blade|hibiki|kabuto|gatack|deno|kiva|decade|diend|ooo|fourze"
            + "|wizard|gaim|drive|ghost|exaid|build|zio|zeroone|saber|revice|geats|gotchard|gavv|amazon|ichigo");
    private static final int MAX_AIR_TICKS = 20;
    /**
     * Keyed by mob UUID. An entry stays after a skill ends so its cooldowns persist, and it is
     * removed only when the entity leaves the level.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /**
     * until holds the windup end before the leap and the air-time limit after it. All times are
     * level game ticks.
     */
    private static final class State {
        LivingEntity target; // 技能进行中才有
        boolean kick, leapt;
        long until, fallSafeUntil, nextAny, nextPunch, nextKick; // game time
    }

    private MobSkillService() {}

    public static boolean isRiderMobClassName(String simpleClassName) {
        return simpleClassName != null && RIDER_NAMES.matcher(simpleClassName.toLowerCase(Locale.ROOT)).find();
    }

    @SubscribeEvent
    public static void onMobTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide() || !HenshinConfig.isMobSkillsEnabled()) return;
        long now = mob.level().getGameTime();
        State s = STATES.get(mob.getUUID());
        // An active skill bypasses the interval, ground and target checks until step clears
        // target.
        if (s != null && s.target != null) {
            step(mob, s, now);
            return;
        }
        // A mob that is airborne never starts a skill, even on its check tick.
        if (mob.tickCount % HenshinConfig.getMobSkillCheckInterval() != 0 || !mob.onGround()) return;
        LivingEntity t = mob.getTarget();
        if (t == null || !t.isAlive() || (s != null && now < s.nextAny) || !isSkillMob(mob)) return;
        float d = mob.distanceTo(t);
        // Example: with kick range 4, threshold 0.3 and a target at 5/20 health at 3 blocks, 5 ≤ 6
        // so the mob kicks. At 8/20 health it falls back to a punch if within punch range and the
        // punch cooldown has passed.
        boolean kick = d <= HenshinConfig.getMobSkillKickRange()
                && t.getHealth() <= t.getMaxHealth() * HenshinConfig.getMobSkillKickThreshold()
                && (s == null || now >= s.nextKick);
        if (!kick && (d > HenshinConfig.getMobSkillPunchRange() || (s != null && now < s.nextPunch))) return;
        // The State is created only when a skill actually starts.
        if (s == null) STATES.put(mob.getUUID(), s = new State());
        s.target = t;
        s.kick = kick;
        s.leapt = false;
        // Kicks and punches have separate windup lengths.
        s.until = now + (kick ? HenshinConfig.getMobSkillWindupTicks() : HenshinConfig.getMobSkillPunchWindupTicks());
    }

    private static void step(Mob mob, State s, long now) {
        LivingEntity t = s.target;
        if (!t.isAlive()) {
            s.target = null;
            return;
        }
        mob.lookAt(t, 360f, 360f);
        if (!s.leapt) {
            // 前摇：原地面向目标
            mob.getNavigation().stop();
            if (now < s.until) return;
            // Only horizontal direction is used. The vertical push comes from up.
            Vec3 dir = new Vec3(t.getX() - mob.getX(), 0, t.getZ() - mob.getZ()).normalize();
            double fwd = s.kick ? HenshinConfig.getMobSkillKickForward() : HenshinConfig.getMobSkillPunchForward();
            double override = HenshinConfig.getMobSkillKickJumpOverride();
            // 踢的覆盖值 >0 时替代踢起跳高度
            double up = !s.kick ? HenshinConfig.getMobSkillPunchJumpHeight()
                    : override > 0 ? override : HenshinConfig.getMobSkillKickJumpHeight();
            mob.setDeltaMovement(dir.x * fwd, up, dir.z * fwd);
            mob.hurtMarked = true;
            s.leapt = true;
            // The mob gets at most 20 ticks in the air before it strikes anyway.
            s.until = now + MAX_AIR_TICKS;
            s.fallSafeUntil = now + HenshinConfig.getMobSkillFallProtectionTicks();
            return;
        }
        // 落地、贴近目标或空中超时时出招
        if (!mob.onGround() && mob.distanceTo(t) > 2.5f && now < s.until) return;
        if (s.kick) KrcCompat.tickKick(mob); else KrcCompat.tickPunch(mob);
        s.target = null;
        // nextAny blocks both skills, while the internal cooldown applies only to the skill just
        // used.
        s.nextAny = now + HenshinConfig.getMobSkillCooldownTicks();
        long internal = now + HenshinConfig.getMobSkillInternalCooldownTicks();
        if (s.kick) s.nextKick = internal; else s.nextPunch = internal;
        GenericHenshinMod.LOGGER.info("MobSkill: {} {} -> {}", mob.getName().getString(), s.kick ? "kick" : "punch",
                t.getName().getString());
    }

    private static boolean isSkillMob(Mob mob) {
        return KickService.isRiderMob(mob) || MobCombatLink.wearsFullKrcArmor(mob);
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        State s = STATES.get(event.getEntity().getUUID());
        // Cancels fall damage only until fallSafeUntil, which is set at the moment of the leap.
        if (s != null && event.getEntity().level().getGameTime() < s.fallSafeUntil) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Dropping the entry on leave also drops its cooldowns.
        if (!event.getLevel().isClientSide()) STATES.remove(event.getEntity().getUUID());
    }
}
