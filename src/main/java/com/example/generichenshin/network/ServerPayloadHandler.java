/*
 * Turns each client request payload into a server action for the player who sent it. Each entry
 * point queues its work and then checks that the sender is a ServerPlayer, so requests without
 * such a player do nothing. Action strings go to fixed cases, to ordered punch and kick skill
 * tables with a generic fallback, or to a summon table lookup. Text results from the transform,
 * save, kick-mode and fallback punch or kick paths go through send, which drops three known
 * refusal messages before showing the rest on the action bar.
 */
package com.example.generichenshin.network;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.agito.combat.AgitoSlashService;
import com.example.generichenshin.blade.combat.BladeCombatSkillModule;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.decade.DecadeFormSkillBridge;
import com.example.generichenshin.faiz.combat.FaizCombatSkillModule;
import com.example.generichenshin.kabuto.KrcKabutoCompat;
import com.example.generichenshin.service.ElytraBoostService;
import com.example.generichenshin.service.HenshinService;
import com.example.generichenshin.service.KabutoBulletService;
import com.example.generichenshin.service.KickService;
import com.example.generichenshin.service.MightyCombatService;
import com.example.generichenshin.service.PunchPassiveGate;
import com.example.generichenshin.service.SkillRouteTable;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 服务端入站包处理：分流 + 派发。所有方法在 main thread 通过
 * {@code context.enqueueWork(...)} 入队执行，保持线程安全。
 */
public final class ServerPayloadHandler {

    private ServerPayloadHandler() {}

    /* ---- Form switch / delete ---- */

    public static void handleFormSwitch(FormSwitchRequestPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The sender can be missing or not a ServerPlayer, and in that case the request is
            // silently ignored.
            if (ctx.player() instanceof ServerPlayer sp) {
                HenshinService.handleSwitchRequest(sp, packet.formId());
            }
        });
    }

    public static void handleFormDelete(FormDeleteRequestPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                HenshinService.handleFormDelete(sp, packet.formId());
            }
        });
    }

    /* ---- Actions ---- */

    public static void handleAction(ActionRequestPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The guard is repeated inside the queued task because the player is read when the
            // task runs, not when the packet arrives.
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            String action = packet.action();
            switch (action) {
                case "transform"    -> send(sp, HenshinService.transform(sp));
                case "save"         -> send(sp, HenshinService.saveWeapons(sp));
                case "kickmode"     -> send(sp, KickService.toggleKickMode(sp));
                case "punch" -> {
                    // The gate's meter and cooldown are captured before any skill runs.
                    // afterSkillAttempt then gets these earlier values whichever path is taken.
                    double meter = PunchPassiveGate.meterOf(sp); int cooldown = PunchPassiveGate.cooldownOf(sp);
                    // The table order decides priority: the first skill whose apply returns true
                    // handles the punch, and the remaining skills and the generic punch are
                    // skipped.
                    for (SkillRouteTable.PunchSkill s : SkillRouteTable.PUNCH) {
                        if (s.apply(sp)) { PunchPassiveGate.afterSkillAttempt(sp, meter, cooldown); return; }
                    }
                    // The generic punch is reached only when no table skill accepted the request.
                    send(sp, KickService.doPunch(sp));
                    // Both the skill path and the fallback path report to the gate with the same
                    // snapshot taken before the attempt.
                    PunchPassiveGate.afterSkillAttempt(sp, meter, cooldown);
                }
                // Kick follows the same snapshot, table and fallback pattern as punch, using the
                // KICK table.
                case "kick" -> {
                    double meter = PunchPassiveGate.meterOf(sp); int cooldown = PunchPassiveGate.cooldownOf(sp);
                    for (SkillRouteTable.KickSkill s : SkillRouteTable.KICK) {
                        if (s.apply(sp)) { PunchPassiveGate.afterSkillAttempt(sp, meter, cooldown); return; }
                    }
                    // Diagnostics are written only on the fallback path, after every kick skill
                    // has declined.
                    logKickDiagnostics(sp);
                    send(sp, KickService.doKick(sp));
                    PunchPassiveGate.afterSkillAttempt(sp, meter, cooldown);
                }
                // These two actions produce no message, so nothing goes through send.
                case "combat_toggle" -> MightyCombatService.toggleCombat(sp);
                case "elytra_boost" -> ElytraBoostService.tryBoost(sp);
                default -> {
                    // 其余 action 按召唤类技能表查找，找不到则忽略
                    Consumer<ServerPlayer> direct = SkillRouteTable.SUMMON.get(action);
                    // Any action string missing from SUMMON is dropped without a reply. For
                    // example, an unknown "foo" finds no entry and does nothing.
                    if (direct != null) {
                        direct.accept(sp);
                    }
                }
            }
        });
    }

    /* ---- 踢腿诊断日志（仅 debug 启用时输出） ---- */
    private static void logKickDiagnostics(ServerPlayer sp) {
        // The whole body is guarded so that any failure while collecting state, including an
        // Error, cannot interrupt the kick that follows.
        try {
            // The check uses debug level but the line below is written at info level, so debug
            // must be enabled on the logger for anything to appear.
            if (!GenericHenshinMod.LOGGER.isDebugEnabled()) return;
            GenericHenshinMod.LOGGER.info(
                    "[KickDiag] kick: beltForm={} paused={} cooldown={} tick={} used='{}' kickMode={} transformed={}",
                    KabutoBulletService.getCurrentFormRegName(sp),
                    TimeclockCompat.isTimePaused(sp.level()),
                    KrcCompat.getAbilityCooldown(sp),
                    KrcCompat.getAbilityTick(sp),
                    KrcKabutoCompat.getUsedAbility(sp),
                    HenshinConfig.kickMode(sp.getUUID()),
                    KrcCompat.isTransformed(sp));
        } catch (Throwable ignored) {}
    }

    /* ---- Empty slashes ---- */

    public static void handleEmptySlash(FaizEmptySlashPacket packet,
                                        IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                // The Faiz module runs first and the Decade bridge runs second, both for the same
                // player and the same packet.
                FaizCombatSkillModule.handleEmptySlash(sp);
                DecadeFormSkillBridge.handleFaizEmptySlash(sp);
            }
        });
    }

    public static void handleBladeEmptySlash(BladeEmptySlashPacket packet,
                                             IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                // Like the Faiz case, the Blade module handles the slash before the Decade bridge
                // does.
                BladeCombatSkillModule.handleEmptySlash(sp);
                DecadeFormSkillBridge.handleBladeEmptySlash(sp);
            }
        });
    }

    public static void handleAgitoEmptySlash(AgitoEmptySlashPacket packet,
                                             IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                // Agito uses only its own service and makes no Decade bridge call.
                AgitoSlashService.handleEmptySlash(sp);
            }
        });
    }

    /* ---- helpers ---- */

    /**
     * 丢弃冷却 / 能量不足 / 装备锁定这三类提示
     * （message.generic_henshin.kick_cooldown、energy_insufficient、penalty_equip_lock），
     * 其它提示显示在快捷栏上方。
     */
    private static void send(ServerPlayer sp, Component msg) {
        // A null result means the service had nothing to report, so no message is sent.
        if (msg == null) return;
        ComponentContents contents = msg.getContents();
        // Only translatable components are filtered. A literal component is always shown, even if
        // its text matches one of these keys.
        if (contents instanceof TranslatableContents tc) {
            String key = tc.getKey();
            // An exact key match drops the message. For example,
            // translatable("message.generic_henshin.kick_cooldown") returns here, while a
            // different key falls through to the action bar.
            if ("message.generic_henshin.kick_cooldown".equals(key)
                    || "message.generic_henshin.energy_insufficient".equals(key)
                    || "message.generic_henshin.penalty_equip_lock".equals(key)) {
                return;
            }
        }
        // overlay = true，直接显示在快捷栏上方
        sp.displayClientMessage(msg, true);
    }
}
